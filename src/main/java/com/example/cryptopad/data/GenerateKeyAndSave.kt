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
        // If loading fails, it counts as no keys, and the save then stores only the new key.
        val existing = loadKeys().getOrNull().orEmpty()
        val newList = existing + newKey
        saveKeys(newList)
        Result.Success(newKey)
    } catch (e: Exception) {
        Result.Error(e)
    }
}
