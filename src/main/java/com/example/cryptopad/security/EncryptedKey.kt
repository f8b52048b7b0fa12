package com.example.cryptopad.security

/**
 * Data encrypted with the Keystore master key, as Base64 text with its IV.
 */
data class EncryptedKey(
    val encryptedData: String,
    val iv: String,
    val algorithm: String
)
