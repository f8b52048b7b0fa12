package com.example.cryptopad.security

/**
 * Data structure returned from password encryption.
 */
data class PasswordEncryptedData(
    val encryptedData: String,
    val salt: String,
    val iv: String,
    val iterations: Int,
    val algorithm: String
)
