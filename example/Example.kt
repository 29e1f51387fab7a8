/*
 * Walks through the client. It lists the currency pairs and places a sell of 2 and a buy of 0.5 at
 * 100 on the first pair. It prints the book, the account's orders and three minute sticks. Then it
 * hides a keyring under a password and unlocks it from console input.
 */
package example

import com.ionspin.kotlin.bignum.decimal.BigDecimal.Companion.parseString as dec
import com.lanmemex.uass.*
import com.lanmemex.uass.client.*
import com.lanmemex.uass.shared.api.ApiAccount
import com.lanmemex.uass.shared.trader.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import unnamed.Now
import kotlin.random.Random
import kotlin.time.Duration.Companion.hours

fun main() = runBlocking {
    val pair = Trader.currencyPairs().also { println("currency pairs: $it") }.first()
    for ((isBuy, amount) in listOf(false to "2", true to "0.5"))
        Trader.createOrder(pair, isBuy, dec(amount), dec("100"), null, false, ApiAccount(1), ApiAccount(1), Now() + 1.hours)
    println("order book: ${Trader.orderbookFor(pair).filterNotNull().first()}")
    println("my orders: ${Trader.getOrders(pair).orders}")
    println("sticks: ${Stats.flowOf(pair, StatSampleRate(HistoryInterval.Minute), 3).value}")

    val params = DerivationParams(Random.nextBytes(16), 100_000)
    val keyring = PasswordKeys.deriveFrom("open sesame", params).encryptKeyring("my keyring".encodeToByteArray())
    println("the keyring's password is: open sesame")
    // keyring() suspends until the request it publishes is answered, so it runs in async while the
    // loop below answers that request.
    val unlocked = async { UserAccount(AccountInfo(params, keyring)).keyring() }
    val request = GuestAPI.stateFlow.filterIsInstance<ServiceState.PasswordRequest>().first()
    do {
        print("password: ")
        val error = request.tryPassword(readln())?.also { println(it.message) }
    } while (error != null)
    println("keyring: ${unlocked.await().decodeToString()}")
}
