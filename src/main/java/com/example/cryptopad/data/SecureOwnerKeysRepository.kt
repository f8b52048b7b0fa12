package com.example.cryptopad.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.fragment.app.FragmentActivity
import com.example.cryptopad.core.OwnerKey
import com.example.cryptopad.core.Result
import com.example.cryptopad.core.repository.OwnerKeysRepository
import com.example.cryptopad.crypto.KeyPairUtils
import com.example.cryptopad.security.BiometricAuthManager
import com.example.cryptopad.security.EncryptedKey
import com.example.cryptopad.security.KeyDerivation
import com.example.cryptopad.security.KeystoreManager
import com.example.cryptopad.security.PasswordEncryptedData
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Repository for secure key storage with optional biometric protection.
 * Combines Android Keystore encryption with biometric prompts.
 */
class SecureOwnerKeysRepository(
    private val context: Context
) : OwnerKeysRepository {

    private val keystoreManager = KeystoreManager(context)
    private val biometricManager = BiometricAuthManager(context)

    /**
     * Retrieve the last selected key-pair algorithm (defaults to RSA)
     */
    suspend fun loadKeyAlgorithm(): String = withContext(Dispatchers.IO) {
        // With nothing saved yet, the selection falls back to "RSA".
        context.secureOwnerKeysDataStore.data.first()[LAST_KEY_ALGO] ?: "RSA"
    }

    /**
     * Persist the key-pair algorithm selection
     */
    suspend fun saveKeyAlgorithm(id: String) = withContext(Dispatchers.IO) {
        context.secureOwnerKeysDataStore.edit { it[LAST_KEY_ALGO] = id }
    }

    /**
     * This runs after keystoreManager is assigned above, so the Keystore is initialized before any
     * load or save.
     */
    init {
        keystoreManager.initialize()
    }

    /**
     * Loads key-pairs and decrypts them using the Keystore.
     * Falls back to plain legacy JSON storage if Keystore encryption is disabled.
     */
    override suspend fun loadKeys(): Result<List<OwnerKey>> = withContext(Dispatchers.IO) {
        try {
            val prefs = context.secureOwnerKeysDataStore.data.first()
            // A missing flag means Keystore mode. saveKeys and getSecurityStatus use the same
            // default, so they must stay in step.
            val useKeystore = prefs[USE_KEYSTORE] ?: true
            
            val keys = if (useKeystore) {
                loadSecureKeys()
            } else {
                // Fallback to legacy storage
                loadLegacyKeys()
            }
            
            Result.Success(keys)
        } catch (t: Exception) {
            Result.Error(t)
        }
    }

    private suspend fun loadSecureKeys(): List<OwnerKey> {
        // A failed read of the encrypted map throws, so loadKeys reports an error, not an empty list.
        val encryptedKeys = keystoreManager.loadEncryptedKeys().getOrThrow()
        
        return encryptedKeys.mapNotNull { (name, encrypted) ->
            // Keys that fail to decrypt or parse are skipped
            try {
                // Each entry decrypts on its own. A null decrypt result or any parse exception
                // drops only that entry, so one damaged key never fails the whole load. Text
                // starting with "{" after leading whitespace is read as the combined JSON;
                // anything else is treated as a bare private PEM.
                keystoreManager.decryptPrivateKey(encrypted).getOrNull()?.let { combinedData ->
                    // Decode combined public/private data stored as JSON
                    if (combinedData.trimStart().startsWith("{")) {
                        // New format: JSON with both keys
                        val json = JSONObject(combinedData)
                        OwnerKey(
                            name = name,
                            publicKeyPem = json.getString("pub"),
                            privateKeyPem = json.getString("priv")
                        )
                    } else {
                        // Legacy private key only
                        // Older entries hold only the private key, so the public PEM is rebuilt
                        // from it on every load rather than stored.
                        OwnerKey(
                            name = name,
                            publicKeyPem = extractPublicKeyFromPrivate(combinedData),
                            privateKeyPem = combinedData
                        )
                    }
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    private suspend fun loadLegacyKeys(): List<OwnerKey> {
        val prefs = context.secureOwnerKeysDataStore.data.first()
        // No stored array reads as an empty key list.
        val json = prefs[KEYS_JSON] ?: "[]"
        return decodeLegacy(json)
    }

    /**
     * Saves keys using Keystore encryption if enabled.
     */
    override suspend fun saveKeys(keys: List<OwnerKey>): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val prefs = context.secureOwnerKeysDataStore.data.first()
            // Must read the same flag and default as loadKeys, or saved keys would land where
            // loadKeys does not look.
            val useKeystore = prefs[USE_KEYSTORE] ?: true
            
            if (useKeystore) {
                saveSecureKeys(keys)
            } else {
                saveLegacyKeys(keys)
            }
            
            Result.Success(Unit)
        } catch (t: Exception) {
            Result.Error(t)
        }
    }

    private suspend fun saveSecureKeys(keys: List<OwnerKey>) {
        val encryptedKeys = mutableMapOf<String, EncryptedKey>()
        
        keys.forEach { key ->
            // Store both public and private in JSON format
            val combinedData = JSONObject().apply {
                put("pub", key.publicKeyPem)
                put("priv", key.privateKeyPem)
            }.toString()
            
            // A key that fails to encrypt fails the whole save, so none is dropped. The map is keyed
            // by name, so of two keys sharing a name only the last one is kept.
            encryptedKeys[key.name] = keystoreManager.encryptPrivateKey(combinedData).getOrThrow()
        }
        
        keystoreManager.storeEncryptedKeys(encryptedKeys).getOrThrow()
    }

    private suspend fun saveLegacyKeys(keys: List<OwnerKey>) {
        val json = encodeLegacy(keys)
        context.secureOwnerKeysDataStore.edit { it[KEYS_JSON] = json }
    }

    /**
     * Loads selection of key index.
     */
    override suspend fun loadSelection(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val prefs = context.secureOwnerKeysDataStore.data.first()
            // -1 means no selection has been stored yet.
            Result.Success(prefs[SELECTED_INDEX] ?: -1)
        } catch (t: Exception) {
            Result.Error(t)
        }
    }

    /**
     * Saves selection of key index.
     */
    override suspend fun saveSelection(index: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            context.secureOwnerKeysDataStore.edit { it[SELECTED_INDEX] = index }
            Result.Success(Unit)
        } catch (t: Exception) {
            Result.Error(t)
        }
    }

    /**
     * Generates a new key-pair.
     */
    override suspend fun generateKey(name: String): Result<OwnerKey> = withContext(Dispatchers.IO) {
        CryptoPadCrypto.generateKeyPairGeneric(name).mapCatching { generatedKey ->
            // Convert GeneratedKey to OwnerKey
            OwnerKey(
                name = generatedKey.name,
                publicKeyPem = generatedKey.publicKeyPem,
                privateKeyPem = generatedKey.privateKeyPem
            )
        }
    }

    /**
     * Deletes a key at the specified index using Keystore storage.
     */
    override suspend fun deleteKey(index: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // If loading fails, nothing is removed and the error is returned.
            val currentKeys = loadKeys().getOrThrow().toMutableList()
            
            // An out-of-range index, including the -1 "no selection" value, leaves storage
            // unchanged and still returns Success.
            if (index in 0 until currentKeys.size) {
                currentKeys.removeAt(index)
                saveKeys(currentKeys).getOrThrow()
            }
            
            Result.Success(Unit)
        } catch (t: Exception) {
            Result.Error(t)
        }
    }

    /**
     * Authenticate with biometrics and load keys.
     */
    suspend fun authenticateAndLoadKeys(activity: FragmentActivity): Result<List<OwnerKey>> {
        // The continuation may be resumed only once. A second callback after success or error
        // would throw IllegalStateException.
        return suspendCoroutine { continuation ->
            biometricManager.authenticateForKeyAccess(
                activity = activity,
                title = "Access Keys",
                onSuccess = {
                    CoroutineScope(Dispatchers.IO).launch {
                        // loadKeys switches to Dispatchers.IO itself. Here it runs in a new scope
                        // because the success callback is not a coroutine.
                        continuation.resume(loadKeys())
                    }
                },
                onError = { error ->
                    continuation.resume(Result.Error(SecurityException(error)))
                }
            )
        }
    }

    /**
     * Set biometric protection preference.
     */
    suspend fun setBiometricProtection(enabled: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            context.secureOwnerKeysDataStore.edit { it[USE_BIOMETRIC] = enabled }
            Result.Success(Unit)
        } catch (t: Exception) {
            Result.Error(t)
        }
    }

    /**
     * Check if biometric protection is enabled.
     */
    suspend fun isBiometricProtectionEnabled(): Boolean = withContext(Dispatchers.IO) {
        val prefs = context.secureOwnerKeysDataStore.data.first()
        prefs[USE_BIOMETRIC] ?: false
    }

    /**
     * Enable or disable Keystore encryption.
     */
    suspend fun setKeystoreEncryption(enabled: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        // The order matters. Keys are read while the old setting still chooses the store, then the
        // flag is flipped, then they are written through the new store. Flipping first would read
        // from the wrong place. A failed load leaves the flag as it was; a failed save puts it back.
        try {
            // First load existing keys
            val existingKeys = loadKeys().getOrThrow()
            val wasEnabled = context.secureOwnerKeysDataStore.data.first()[USE_KEYSTORE] ?: true
            
            // Update preference
            context.secureOwnerKeysDataStore.edit { it[USE_KEYSTORE] = enabled }
            
            // Re-save keys with new encryption method
            saveKeys(existingKeys).also { saved ->
                if (saved is Result.Error) context.secureOwnerKeysDataStore.edit { it[USE_KEYSTORE] = wasEnabled }
            }
        } catch (t: Exception) {
            Result.Error(t)
        }
    }

    /**
     * Migrate legacy keys to Keystore storage.
     */
    suspend fun migrateLegacyKeys(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val legacyKeys = loadLegacyKeys()
            if (legacyKeys.isEmpty()) {
                // No legacy keys means the storage preference is left untouched.
                return@withContext Result.Success(0)
            }
            
            // Enable keystore encryption
            setKeystoreEncryption(true).getOrThrow()
            
            // Save to keystore, keeping keys already stored there; a key that the switch just
            // moved is there already and is not added twice.
            saveSecureKeys((loadSecureKeys() + legacyKeys).distinct())
            
            // Clear legacy storage
            context.secureOwnerKeysDataStore.edit { 
                // Legacy JSON is removed only after saveSecureKeys returned. If that throws, the
                // catch below runs and the legacy copy stays intact.
                it.remove(KEYS_JSON)
            }
            
            Result.Success(legacyKeys.size)
        } catch (t: Exception) {
            Result.Error(t)
        }
    }

    /**
     * Export keys with password protection.
     */
    suspend fun exportKeysWithPassword(password: CharArray): Result<String> = withContext(Dispatchers.IO) {
        try {
            val keys = loadKeys().getOrThrow()
            // Exports reuse the legacy array layout (name, publicKeyPem, privateKeyPem), so import
            // can decode it with decodeLegacy.
            val keysJson = encodeLegacy(keys)
            
            val encrypted = KeyDerivation.encryptWithPassword(
                keysJson.toByteArray(),
                password
            ).getOrNull() ?: throw IllegalStateException("Encryption failed")
            
            // Pack encrypted data with metadata
            val exportData = JSONObject().apply {
                // Field names here must match those read in importKeysWithPassword. Import does
                // not check "version".
                put("version", 1)
                put("data", encrypted.encryptedData)
                put("salt", encrypted.salt)
                put("iv", encrypted.iv)
                put("iterations", encrypted.iterations)
                put("algorithm", encrypted.algorithm)
            }
            
            Result.Success(exportData.toString())
        } catch (t: Exception) {
            Result.Error(t)
        }
    }

    /**
     * Import keys from password-protected export.
     */
    suspend fun importKeysWithPassword(
        exportData: String, 
        password: CharArray
    ): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject(exportData)
            val encrypted = PasswordEncryptedData(
                encryptedData = json.getString("data"),
                salt = json.getString("salt"),
                iv = json.getString("iv"),
                iterations = json.getInt("iterations"),
                algorithm = json.getString("algorithm")
            )
            
            val decrypted = KeyDerivation.decryptWithPassword(encrypted, password)
                .getOrNull() ?: throw SecurityException("Decryption failed")
            
            // String(ByteArray) and toByteArray() both use UTF-8 in Kotlin, so the export text
            // round-trips unchanged.
            val keysJson = String(decrypted)
            val importedKeys = decodeLegacy(keysJson)
            
            // Save imported keys after the stored ones; stored names win, as in the import extension
            val currentKeys = loadKeys().getOrThrow()
            val newKeys = importedKeys.filter { key -> currentKeys.none { it.name == key.name } }
            saveKeys(currentKeys + newKeys).getOrThrow()
            
            Result.Success(newKeys.size)
        } catch (t: Exception) {
            Result.Error(t)
        }
    }

    /**
     * Check if device has hardware security.
     */
    fun isHardwareSecurityAvailable(): Boolean = keystoreManager.isHardwareBackedSecurityAvailable()

    /**
     * Get security status information.
     */
    suspend fun getSecurityStatus(): SecurityStatus = withContext(Dispatchers.IO) {
        val prefs = context.secureOwnerKeysDataStore.data.first()
        
        SecurityStatus(
            biometricAvailable = biometricManager.isBiometricAvailable(),
            biometricEnabled = prefs[USE_BIOMETRIC] ?: false,
            keystoreEnabled = prefs[USE_KEYSTORE] ?: true,
            hardwareBacked = isHardwareSecurityAvailable(),
            deviceCredentialAvailable = biometricManager.isDeviceCredentialAvailable(),
            masterPasswordSet = prefs[MASTER_PASSWORD_SET] ?: false
        )
    }

    // Helper methods
    private fun extractPublicKeyFromPrivate(privateKeyPem: String): String {
        return KeyPairUtils.publicPemFromPrivatePem(privateKeyPem)
    }

    private fun encodeLegacy(keys: List<OwnerKey>): String {
        val jsonArray = JSONArray()
        keys.forEach { key ->
            val keyObject = JSONObject().apply {
                put("name", key.name)
                put("publicKeyPem", key.publicKeyPem)
                put("privateKeyPem", key.privateKeyPem)
            }
            jsonArray.put(keyObject)
        }
        return jsonArray.toString()
    }

    internal fun decodeLegacy(json: String): List<OwnerKey> {
        val jsonArray = JSONArray(json)
        // Missing fields become empty strings through optString. An element that is not an object,
        // or malformed JSON, throws, and the caller turns that into Result.Error.
        return (0 until jsonArray.length()).map { index ->
            val obj = jsonArray.getJSONObject(index)
            OwnerKey(
                name = obj.optString("name"),
                publicKeyPem = obj.optString("publicKeyPem"),
                privateKeyPem = obj.optString("privateKeyPem")
            )
        }
    }

    companion object {
        /**
         * These strings name entries already on disk. Renaming one orphans the stored value.
         */
        internal val KEYS_JSON = stringPreferencesKey("secure_keys_json")
        internal val SELECTED_INDEX = intPreferencesKey("selected_index")
        internal val USE_BIOMETRIC = booleanPreferencesKey("use_biometric")
        internal val USE_KEYSTORE = booleanPreferencesKey("use_keystore")
        private val MASTER_PASSWORD_SET = booleanPreferencesKey("master_password_set")
        internal val LAST_KEY_ALGO = stringPreferencesKey("last_key_algo")
    }
}
