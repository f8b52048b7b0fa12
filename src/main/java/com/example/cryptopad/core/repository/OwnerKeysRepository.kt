package com.example.cryptopad.core.repository

import com.example.cryptopad.core.OwnerKey
import com.example.cryptopad.core.Result

/**
 * Storage of the owner's key pairs and the selected key index.
 */
interface OwnerKeysRepository {
    suspend fun loadKeys(): Result<List<OwnerKey>>
    suspend fun saveKeys(keys: List<OwnerKey>): Result<Unit>
    suspend fun loadSelection(): Result<Int>
    suspend fun saveSelection(index: Int): Result<Unit>
    suspend fun generateKey(name: String): Result<OwnerKey>
    suspend fun deleteKey(index: Int): Result<Unit>
}
