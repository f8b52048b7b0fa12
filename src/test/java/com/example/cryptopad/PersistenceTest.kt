package com.example.cryptopad

import androidx.compose.ui.test.onNodeWithText
import com.example.cryptopad.core.KeyAlgorithm
import com.example.cryptopad.data.SecureOwnerKeysRepository
import com.example.cryptopad.data.secureOwnerKeysDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class PersistenceTest : AppTestBase() {

    @Test
    fun contactsKeysAndAlgorithmSurviveARestart() {
        val firstRun = start()
        viewModel().setKeyAlgorithm(KeyAlgorithm.X25519)
        viewModel().generateOwnerKey("Home")
        compose.waitUntil(10_000) { viewModel().uiState.value.ownerKeys.size == 1 }
        val key = viewModel().uiState.value.ownerKeys.single()
        viewModel().addContact("Ann", key.publicKeyPem)
        compose.waitUntil { viewModel().uiState.value.contacts.size == 1 }
        firstRun.close()

        start()
        compose.onNodeWithText("Generate X25519 Key").assertExists()
        compose.onNodeWithText("Home").assertExists()
        assertEquals(key, viewModel().uiState.value.ownerKeys.single())
        assertEquals("Ann", viewModel().uiState.value.contacts.single().name)

        // Stored through the Keystore: no private PEM in plain storage.
        val prefs = app.getSharedPreferences("secure_keys_prefs", 0).all.values.joinToString()
        assertFalse(prefs.contains("PRIVATE KEY"))
        assertNull(runBlocking { app.secureOwnerKeysDataStore.data.first()[SecureOwnerKeysRepository.KEYS_JSON] })
    }

    @Test
    fun unknownStoredAlgorithmFallsBackToRsa() {
        runBlocking { SecureOwnerKeysRepository(app).saveKeyAlgorithm("DSA") }
        start()
        assertEquals(KeyAlgorithm.RSA, viewModel().uiState.value.keyAlgorithm)
        compose.onNodeWithText("Generate RSA Key").assertExists()
    }
}
