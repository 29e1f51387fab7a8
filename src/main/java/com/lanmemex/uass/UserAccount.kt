package com.lanmemex.uass

import com.lanmemex.uass.client.DerivationParams

/** [encryptedKeyring] opens with the key that the password derives by [derivationParams]. */
class AccountInfo(val derivationParams: DerivationParams, val encryptedKeyring: ByteArray)

class UserAccount(val accountInfo: AccountInfo) {
    var _keyring: ByteArray? = null

    /**
     * The keyring. Until it is known, puts a [PasswordKeysRequest] into [GuestAPI.states] and waits for the
     * right password; throws when the request is cancelled.
     */
    suspend fun keyring(): ByteArray = _keyring ?: PasswordKeysRequest(this).let {
        GuestAPI.states.value = it
        it.channel.receive()
        _keyring!!
    }
}
