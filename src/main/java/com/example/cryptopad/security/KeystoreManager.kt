/*
 * Keeps one AES-GCM master key under a fixed alias in the Android Keystore, uses it to encrypt and
 * decrypt private-key PEM strings, and saves the resulting EncryptedKey records as a single JSON
 * string in private SharedPreferences. initialize must run before encrypting or decrypting,
 * because those steps look up the master key by alias and cast it without checking that it exists.
 * Encryption returns Base64 ciphertext together with the IV the cipher chose, and decryption
 * rebuilds a GCMParameterSpec from that stored IV. clearAllKeys wipes the stored records and
 * replaces the master key, so no record encrypted before the call can be decrypted afterwards.
 */
package com.example.cryptopad.security

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import com.example.cryptopad.core.Result
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.security.auth.x500.X500Principal
import org.json.JSONObject

/**
 * Manages keys in Android Keystore for secure storage
 */
class KeystoreManager(private val context: Context) {
    
    /**
     * load(null) must run before the Android Keystore can be queried; this provider takes no input
     * stream or password.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply {
        load(null)
    }
    
    /**
     * All stored records go into one string under PREF_ENCRYPTED_KEYS, and MODE_PRIVATE limits the
     * file to this app.
     */
    private val sharedPrefs: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val MASTER_KEY_ALIAS = "CryptoPad_MasterKey"
        private const val RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding"
        private const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
        // The tag length is in bits (16 bytes), and decryptWithAES passes it with the stored IV.
        private const val GCM_TAG_LENGTH = 128
        private const val GCM_IV_LENGTH = 12
        // The master key length in bits.
        private const val KEY_SIZE = 256
        private const val PREFS_NAME = "secure_keys_prefs"
        private const val PREF_ENCRYPTED_KEYS = "encrypted_keys"
        private const val PREF_KEY_IV = "key_iv"
    }
    
    /**
     * Initialize the keystore with a master key
     */
    fun initialize(): Result<Unit> {
        // The key is created only when the alias is missing, so repeated calls keep the existing
        // key and data encrypted with it stays readable. Any Keystore failure comes back as
        // Result.Error.
        return try {
            if (!keyStore.containsAlias(MASTER_KEY_ALIAS)) {
                generateMasterKey()
            }
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }
    
    /**
     * Generate the AES master key in the Android Keystore
     */
    private fun generateMasterKey() {
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        
        // The key is limited to GCM with no padding, matching AES_TRANSFORMATION. The Keystore
        // rejects a cipher set up for this key with a different mode or padding.
        val spec = KeyGenParameterSpec.Builder(
            MASTER_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).apply {
            setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            setKeySize(KEY_SIZE)
            setInvalidatedByBiometricEnrollment(false)
            
            // Try to use StrongBox if available (API 28+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // This passes the device's StrongBox feature flag, so StrongBox is requested only
                // when the package manager reports it.
                setIsStrongBoxBacked(isStrongBoxAvailable())
            }
        }.build()
        
        // generateKey stores the new key under MASTER_KEY_ALIAS. The returned SecretKey is not
        // kept, because later calls look it up by alias.
        keyGenerator.init(spec)
        keyGenerator.generateKey()
    }
    
    /**
     * Alternative RSA key pair generation for the master key
     */
    @Suppress("unused")
    private fun generateFallbackMasterKey() {
        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA, 
            ANDROID_KEYSTORE
        )
        
        val spec = KeyPairGeneratorSpec.Builder(context)
            .setAlias(MASTER_KEY_ALIAS)
            .setSubject(X500Principal("CN=CryptoPad"))
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(Date())
            .setEndDate(Date(System.currentTimeMillis() + 365L * 24L * 60L * 60L * 1000L))
            .build()
        
        keyPairGenerator.initialize(spec)
        keyPairGenerator.generateKeyPair()
    }
    
    /**
     * Encrypt a private key string
     */
    fun encryptPrivateKey(privateKeyPem: String): Result<EncryptedKey> {
        // Kotlin's toByteArray defaults to UTF-8, which matches the UTF_8 decoding in
        // decryptPrivateKey. encryptWithAES already turns its own exceptions into Result.Error, so
        // this try only catches failures in the conversion.
        return try {
            val keyData = privateKeyPem.toByteArray()
            encryptWithAES(keyData)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }
    
    /**
     * Decrypt a private key string
     */
    fun decryptPrivateKey(encryptedKey: EncryptedKey): Result<String> {
        return try {
            // decryptWithAES throws instead of returning a Result, so a wrong IV, altered
            // ciphertext or missing key reaches the caller here as Result.Error.
            val pem = decryptWithAES(encryptedKey)
            Result.Success(pem.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            Result.Error(e)
        }
    }
    
    /**
     * Encrypt data using AES-GCM with the master key
     */
    private fun encryptWithAES(plaintext: ByteArray): Result<EncryptedKey> {
        return try {
            // getKey returns null when the alias is absent, so this cast throws if initialize has
            // not run; the catch below turns that into Result.Error.
            val secretKey = keyStore.getKey(MASTER_KEY_ALIAS, null) as SecretKey
            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            // No IV is passed, so the cipher picks a fresh random one on each call. It has to be
            // read back from cipher.iv and stored with the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            
            val iv = cipher.iv
            // The doFinal output is the ciphertext followed by the 16-byte GCM tag, so a 100-byte
            // PEM gives 116 bytes.
            val ciphertext = cipher.doFinal(plaintext)
            
            // NO_WRAP keeps each Base64 value on one line with no newlines, so it can sit in a
            // JSON string. The algorithm label is carried along for storage.
            val encrypted = EncryptedKey(
                encryptedData = Base64.encodeToString(ciphertext, Base64.NO_WRAP),
                iv = Base64.encodeToString(iv, Base64.NO_WRAP),
                algorithm = "AES-GCM"
            )
            Result.Success(encrypted)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }
    
    /**
     * Decrypt data using AES-GCM with the master key
     */
    private fun decryptWithAES(encryptedKey: EncryptedKey): ByteArray {
        val secretKey = keyStore.getKey(MASTER_KEY_ALIAS, null) as SecretKey
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        
        // This must be the IV saved at encryption time. The cipher needs it, together with the
        // 128-bit tag length, to check the tag.
        val iv = Base64.decode(encryptedKey.iv, Base64.NO_WRAP)
        val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
        
        val ciphertext = Base64.decode(encryptedKey.encryptedData, Base64.NO_WRAP)
        // doFinal checks the tag before it returns plaintext. It throws AEADBadTagException if the
        // key, IV or ciphertext differ from what encryption produced.
        return cipher.doFinal(ciphertext)
    }
    
    /**
     * Alternative: Encrypt using RSA (for compatibility)
     */
    private fun encryptWithRSA(plaintext: ByteArray): Result<EncryptedKey> {
        return try {
            val publicKey = keyStore.getCertificate(MASTER_KEY_ALIAS).publicKey
            val cipher = Cipher.getInstance(RSA_TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            
            // RSA has size limits, so we may need to chunk large data
            val chunks = plaintext.toList().chunked(214)
            val encryptedChunks = chunks.map { chunk ->
                cipher.doFinal(chunk.toByteArray())
            }
            
            val combined = encryptedChunks.flatMap { it.toList() }.toByteArray()
            val encrypted = EncryptedKey(
                encryptedData = Base64.encodeToString(combined, Base64.NO_WRAP),
                iv = "",  // RSA doesn't use IV
                algorithm = "RSA"
            )
            Result.Success(encrypted)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }
    
    /**
     * Decrypt RSA-encrypted data
     */
    private fun decryptWithRSA(encryptedKey: EncryptedKey): ByteArray {
        val privateKey = keyStore.getKey(MASTER_KEY_ALIAS, null) as PrivateKey
        val cipher = Cipher.getInstance(RSA_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        
        val combined = Base64.decode(encryptedKey.encryptedData, Base64.NO_WRAP)
        val chunks = combined.toList().chunked(256) // RSA 2048 encrypted block size
        
        val decryptedChunks = chunks.map { chunk ->
            cipher.doFinal(chunk.toByteArray())
        }
        
        return decryptedChunks.flatMap { it.toList() }.toByteArray()
    }
    
    /**
     * Check if StrongBox is available on this device
     */
    private fun isStrongBoxAvailable(): Boolean {
        // FEATURE_STRONGBOX_KEYSTORE exists only from API 28, so older versions return false
        // without asking the package manager.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        } else {
            false
        }
    }
    
    /**
     * Store encrypted keys in SharedPreferences
     */
    fun storeEncryptedKeys(keys: Map<String, EncryptedKey>): Result<Unit> {
        // This builds one JSON object keyed by key name, each value holding data, iv and alg. The
        // whole string replaces the previous one, so keys missing from the argument are dropped,
        // and an empty map stores {}.
        return try {
            val json = JSONObject()
            keys.forEach { (keyName, encryptedKey) ->
                json.put(keyName, JSONObject().apply {
                    put("data", encryptedKey.encryptedData)
                    put("iv", encryptedKey.iv)
                    put("alg", encryptedKey.algorithm)
                }
                )
            }
            // apply writes to disk asynchronously, so Success means the in-memory preferences are
            // updated, not that the file has been flushed.
            sharedPrefs.edit()
                .putString(PREF_ENCRYPTED_KEYS, json.toString())
                .apply()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }
    
    /**
     * Load encrypted keys from SharedPreferences
     */
    fun loadEncryptedKeys(): Result<Map<String, EncryptedKey>> {
        return try {
            // A missing entry defaults to {}, so a fresh install gives an empty map rather than an
            // error.
            val jsonStr = sharedPrefs.getString(PREF_ENCRYPTED_KEYS, "{}")
            val json = JSONObject(jsonStr ?: "{}")
            val result = mutableMapOf<String, EncryptedKey>()
            
            // The field names must match those written by storeEncryptedKeys. A record without
            // data, iv or alg makes getString throw, and the whole load then returns Result.Error.
            json.keys().forEach { keyName ->
                val keyJson = json.getJSONObject(keyName)
                result[keyName] = EncryptedKey(
                    encryptedData = keyJson.getString("data"),
                    iv = keyJson.getString("iv"),
                    algorithm = keyJson.getString("alg")
                )
            }
            
            Result.Success(result)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }
    
    /**
     * Clear all stored keys
     */
    fun clearAllKeys(): Result<Unit> {
        return try {
            // Preferences are cleared before the key is replaced, so no stored record outlives the
            // master key that encrypted it.
            sharedPrefs.edit().clear().apply()
            // When no master key exists yet, none is created here, so initialize is still required
            // before encryption.
            if (keyStore.containsAlias(MASTER_KEY_ALIAS)) {
                keyStore.deleteEntry(MASTER_KEY_ALIAS)
                // A new key under the same alias makes every ciphertext produced with the old key
                // undecryptable.
                generateMasterKey() // Generate new master key
            }
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }
    
    /**
     * Check if device has hardware-backed security
     */
    fun isHardwareBackedSecurityAvailable(): Boolean {
        // This method returns no Result and has no try, so a missing master key or a Keystore
        // failure reaches the caller as an exception.
        val key = keyStore.getKey(MASTER_KEY_ALIAS, null)
        val factory = 
            SecretKeyFactory.getInstance(
                key.algorithm, 
                ANDROID_KEYSTORE
            )
        
        // Key metadata such as the security level is read by asking the Keystore's
        // SecretKeyFactory for a KeyInfo spec.
        val keyInfo = factory.getKeySpec(
            key as SecretKey, 
            KeyInfo::class.java
        ) as KeyInfo
        
        // From API 31 the security level is compared numerically, so both the trusted environment
        // and StrongBox count. Earlier versions use isInsideSecureHardware instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            keyInfo.securityLevel >= KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
        } else {
            keyInfo.isInsideSecureHardware
        }
    }
}
