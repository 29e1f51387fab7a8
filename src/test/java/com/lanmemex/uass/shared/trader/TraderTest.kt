/*
 * Runs the Trader client against an in-process TradingService, one for all tests, whose port goes
 * into uass.url before any call. The order-placing tests each use their own pair, since the orders
 * are shared. Tests that stop the service start a new one on the same port.
 */
package com.lanmemex.uass.shared.trader

import com.ionspin.kotlin.bignum.decimal.BigDecimal.Companion.parseString as dec
import com.lanmemex.uass.shared.api.ApiAccount
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import tradingservice.TradingService
import unnamed.Now
import kotlin.time.Duration.Companion.hours

class TraderTest {
    companion object {
        private val pairs = listOf("BTC", "ETH", "LTC").map { CurrencyPair(it, "USD") }
        /**
         * Port 0 lets the system pick a free port, which is read back through service.port.
         */
        private var service = TradingService(0, pairs).start()
        private val port = service.port.also { System.setProperty("uass.url", "http://localhost:$it") }
    }

    private suspend fun order(pair: Int, isBuy: Boolean, amount: String, limit: String) =
        Trader.createOrder(pairs[pair], isBuy, dec(amount), dec(limit), null, false, ApiAccount(1), ApiAccount(2), Now() + 1.hours)

    @Test
    fun testFlowStartsAtOnceWithSticksInBounds() = runBlocking {
        val before = Now()
        val event = withTimeout(5000) { Trader.getTestFlow(pairs[0], HistoryInterval.Minute).first() }
        assertEquals(pairs[0] to HistoryInterval.Minute, event.currencyPair to event.interval)
        assertTrue(event.time in before..Now())
        for (stick in listOf(event.data, CandleStick.randomAround(0.0)))
            assertTrue(stick.low!! <= minOf(stick.open!!, stick.close!!) && maxOf(stick.open, stick.close) <= stick.high!!, "$stick")
        assertNull(CandleStick(null, null, null, null, 0.0).median)
    }

    @Test
    fun currencyPairsAreTheServices() = runBlocking {
        assertEquals(pairs, Trader.currencyPairs())
    }

    @Test
    fun ordersAreKeptPagedAndRemoved() = runBlocking {
        val (a, b, c) = listOf("10", "11", "12").map { order(1, true, "1", it) }
        assertEquals("x", Trader.refreshOrder(Trader.updateOrder(b.copy(stop = "x"))).stop)
        assertFalse(Trader.removeOrder(a).isActive || Trader.refreshOrder(a).isActive)
        // The second page takes orders older than c, limited to one, so it holds only b. The third
        // page, active only, drops a, which removeOrder deactivated.
        val pages = listOf(Trader.getOrders(pairs[1]), Trader.getOrders(pairs[1], c.id, limit = 1), Trader.getOrders(pairs[1], onlyActive = true))
        assertEquals(listOf(listOf(c.id, b.id, a.id), listOf(b.id), listOf(c.id, b.id)), pages.map { page -> page.orders.map { it.id } })
        assertEquals("no order 9", runCatching { Trader.refreshOrder(a.copy(id = 9)) }.exceptionOrNull()?.message)
    }

    @Test
    fun orderbookWaitsOutAServiceThatIsDownThenFollowsChanges() = runBlocking {
        suspend fun book(check: (OrderbookSnapshot) -> Boolean) = withTimeout(10_000) { Trader.orderbookFor(pairs[0]).filterNotNull().first(check) }
        service.stop()
        val first = async { book { true } }
        // The call must still be pending after 2.5 seconds of downtime; a failure would also count
        // as completed.
        delay(2500)
        assertFalse(first.isCompleted)
        service = TradingService(port, pairs).start()
        assertEquals(pairs[0], first.await().currencyPair)
        order(0, true, "1", "90")
        order(0, true, "2", "90")
        order(0, false, "3", "110")
        // The two buys at 90 sum into one bid of 3. The sell of 3 at 110 crosses neither, so it is
        // the only ask.
        assertEquals(listOf(dec("110") to dec("3")), book { it.bids.isNotEmpty() }.asks)
        order(0, true, "1", "95")
        // The buy at 95 comes first, since bids run highest first.
        assertEquals(listOf(dec("95") to dec("1"), dec("90") to dec("3")), book { it.bids.size == 2 }.bids)
    }

    @Test
    fun crossingOrdersTradeIntoStatsAndHistory() = runBlocking {
        val sell = order(2, false, "2", "100")
        // The buy of 0.5 at 101 crosses the sell at 100 and fills at 100. So it comes back
        // inactive, and the sell keeps 2 - 0.5 = 1.5.
        assertFalse(order(2, true, "0.5", "101").isActive)
        assertEquals(dec("1.5"), Trader.refreshOrder(sell).amount)
        val sticks = Stats.flowOf(pairs[2], StatSampleRate(HistoryInterval.Hour), 3).value
        assertEquals(sticks.sortedByDescending { it.first }.take(3), sticks)
        // That single trade makes the newest hour stick: all four prices are 100 and the volume is
        // 0.5.
        assertEquals(CandleStick(100.0, 100.0, 100.0, 100.0, 0.5), sticks[0].second)
        assertEquals(sticks, Trader.getHistory(pairs[2], Now() - 2.hours, null, HistoryInterval.Hour).sticks)
        val (idle, fed) = List(2) { Stats.flowOf(pairs[2], StatSampleRate(HistoryInterval.Minute), 2) }
        val idleSticks = idle.value
        val next = async { fed.drop(1).first() }
        service.stop()
        // Keeps the service down until six seconds past the end of the current minute. So fed's
        // next value must arrive after the service returns, while idle, never collected, must
        // still hold its first list.
        delay((HistoryInterval.Minute.closestInPast().endsAt - Now()).inWholeMilliseconds + 6000)
        service = TradingService(port, pairs).start()
        withTimeout(10_000) { next.await() }
        assertEquals(idleSticks, idle.value)
    }
}
