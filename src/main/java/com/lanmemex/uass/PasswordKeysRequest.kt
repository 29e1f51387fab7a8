/*
 * Unlocks an account's keyring from a user-supplied password. tryPassword derives keys from the
 * password and the account's derivation parameters, then decrypts the keyring and stores it on the
 * account. On success it sends the keys into the channel and writes back the state read at
 * construction. cancel closes the channel.
 */
package com.lanmemex.uass

import com.lanmemex.uass.client.PasswordKeys
import kotlinx.coroutines.channels.Channel
import net.sergeych.mp_logger.LogTag
import net.sergeych.mp_logger.Loggable
import net.sergeych.mp_logger.debug
import net.sergeych.mp_logger.warning

class PasswordKeysRequest(val account: UserAccount) : ServiceState.PasswordRequest(), Loggable by LogTag("PSWIN") {

    /**
     * Read once at construction, so the state before this request is the one written back after
     * success.
     */
    val lastState = GuestAPI.stateFlow.value
    /**
     * Buffer of two, so send suspends only when two unconsumed keys are already queued.
     */
    val channel = Channel<PasswordKeys>(2)
    override suspend fun tryPassword(password: String): PasswordErrorResult? {
        debug { "trying to derive passwordKeys" }
        val pk = PasswordKeys.deriveFrom(
            password,
            account.accountInfo.derivationParams
        )
        debug { "trying to decrypt keyring ${ account.accountInfo.encryptedKeyring }" }
        try {
            account._keyring = pk.decryptKeyring(account.accountInfo.encryptedKeyring)
            debug { "password is correct ok" }
            channel.send(pk)
            debug { "restoring last state of $lastState" }
            GuestAPI.states.value = lastState
            return null
        }
        catch(e: Throwable) {
            warning { "key decryption failed: $e" }
            return PasswordErrorResult("wrong password", null)
        }
    }

    override fun cancel() {
        channel.close()
    }
}
