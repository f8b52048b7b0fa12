/*
 * Imports a password-encrypted key export by parsing the JSON envelope, decrypting it, decoding
 * the key list and appending only keys whose names are not already stored. Any failure in parsing,
 * decryption, decoding, loading or saving is returned as a Result.Error. A failure at any of these
 * steps happens before saveKeys, so nothing is written.
 */
package com.example.cryptopad.data

import com.example.cryptopad.core.Result
import com.example.cryptopad.security.KeyDerivation
import com.example.cryptopad.security.PasswordEncryptedData
import org.json.JSONObject

internal suspend fun SecureOwnerKeysRepository.importKeysWithPassword(
    exportData: String,
    password: CharArray,
): Result<Int> {
    return try {
        val json = JSONObject(exportData)

        val encryptedData = PasswordEncryptedData(
            json.getString("data"),
            json.getString("salt"),
            json.getString("iv"),
            json.getInt("iterations"),
            json.getString("algorithm"),
        )

        // Decrypt
        val decryptedJsonBytes = KeyDerivation
            .decryptWithPassword(encryptedData, password)
            .getOrNull() ?: error("Decryption failed")

        // Parse the legacy-encoded key list
        val decryptedJson = String(decryptedJsonBytes, Charsets.UTF_8)
        val cleanImportedList = decodeLegacy(decryptedJson)

        // Merge with existing keys
        // If loading current keys fails, the error is returned and nothing is saved.
        val currentKeys = loadKeys().getOrThrow()

        // Avoid duplicates by name
        val existingNames = currentKeys.map { it.name }.toSet()
        // Stored keys win a name clash, so an imported key with a stored key's name is dropped.
        val newKeys = cleanImportedList.filter { it.name !in existingNames }

        val mergedList = currentKeys + newKeys
        saveKeys(mergedList).getOrThrow()

        // Counts only added keys, so importing 3 keys where 1 name clashes returns 2.
        Result.Success(newKeys.size)
    } catch (e: Exception) {
        Result.Error(e)
    }
}
