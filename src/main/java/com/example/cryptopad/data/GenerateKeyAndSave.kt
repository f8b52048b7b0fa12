package com.example.cryptopad.data

import com.example.cryptopad.core.OwnerKey
import com.example.cryptopad.core.Result
import com.example.cryptopad.crypto.KeyPairUtils

internal suspend fun SecureOwnerKeysRepository.generateKeyAndSave(
    name: String,
): Result<OwnerKey> {
    return try {
        val keyPair = KeyPairUtils.generateRsa(4096)
        val pub = KeyPairUtils.publicKeyToPem(keyPair)
        val priv = KeyPairUtils.privateKeyToPem(keyPair)
        val newKey = OwnerKey(name, pub, priv)
        // If loading or saving fails, the error is returned and the stored keys stay as they were.
        val existing = loadKeys().getOrThrow()
        val newList = existing + newKey
        saveKeys(newList).getOrThrow()
        Result.Success(newKey)
    } catch (e: Exception) {
        Result.Error(e)
    }
}
