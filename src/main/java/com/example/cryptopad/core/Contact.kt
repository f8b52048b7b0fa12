package com.example.cryptopad.core

/**
 * A recipient: messages for this contact are sealed to its public key.
 */
data class Contact(
    val name: String,
    val publicKeyPem: String
)
