package com.lanmemex.uass.client

import java.security.SecureRandom
import javax.crypto.*
import javax.crypto.spec.*

/** Salt and PBKDF2 rounds that turn a password into its [PasswordKeys]. */
class DerivationParams(val salt: ByteArray, val rounds: Int)

/** The AES key derived from an account's password. */
class PasswordKeys(private val key: SecretKeySpec) {

    /** Reads AES/GCM: the first 12 bytes are the IV, the tag is 128 bits. A wrong key throws. */
    fun decryptKeyring(encrypted: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, encrypted.copyOf(12)).doFinal(encrypted, 12, encrypted.size - 12)

    /** Encrypts [keyring] as [decryptKeyring] reads it, under a random IV. */
    fun encryptKeyring(keyring: ByteArray): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(keyring)
    }

    private fun cipher(mode: Int, iv: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, iv)) }

    companion object {
        fun deriveFrom(password: String, params: DerivationParams): PasswordKeys {
            val spec = PBEKeySpec(password.toCharArray(), params.salt, params.rounds, 256)
            return PasswordKeys(SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES"))
        }
    }
}
