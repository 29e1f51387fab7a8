/*
 * Checks the password handshake of UserAccount.keyring. A wrong password gets an error and leaves
 * the request published. The right one returns the keyring and restores the earlier state. cancel
 * makes the waiting call fail.
 */
package com.lanmemex.uass

import com.lanmemex.uass.client.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class PasswordKeysRequestTest {
    private val params = DerivationParams(ByteArray(16), 1000)
    private val account = UserAccount(AccountInfo(params, PasswordKeys.deriveFrom("right", params).encryptKeyring(byteArrayOf(7))))

    private suspend fun request() =
        withTimeout(5000) { GuestAPI.stateFlow.filterIsInstance<PasswordKeysRequest>().first { it.account === account } }

    @Test
    fun wrongThenRightPasswordUnlocksTheKeyring() = runBlocking {
        val before = GuestAPI.stateFlow.value
        val keyring = async { account.keyring() }
        val request = request()
        assertEquals(PasswordErrorResult("wrong password", null), request.tryPassword("wrong"))
        assertSame(request, GuestAPI.stateFlow.value)
        assertNull(request.tryPassword("right"))
        assertArrayEquals(byteArrayOf(7), keyring.await())
        assertSame(before, GuestAPI.stateFlow.value)
        assertArrayEquals(byteArrayOf(7), account.keyring())
    }

    @Test
    fun cancelEndsTheWait() = runBlocking {
        val keyring = async { runCatching { account.keyring() } }
        request().cancel()
        assertTrue(keyring.await().isFailure)
    }
}
