package com.example.cryptopad.data

import com.example.cryptopad.core.KeyAlgorithm
import com.example.cryptopad.core.Result
import com.example.cryptopad.crypto.KeyPairUtils

/**
 * Key generation for the repository layer, with failures returned as Result.Error.
 */
object CryptoPadCrypto {

    /** Generates a key pair of the default algorithm, RSA. */
    fun generateKeyPairGeneric(name: String): Result<GeneratedKey> = try {
        val keyPair = KeyPairUtils.generate(KeyAlgorithm.RSA)
        Result.Success(
            GeneratedKey(
                name = name,
                publicKeyPem = KeyPairUtils.publicKeyToPem(keyPair),
                privateKeyPem = KeyPairUtils.privateKeyToPem(keyPair)
            )
        )
    } catch (e: Exception) {
        Result.Error(e)
    }
}
