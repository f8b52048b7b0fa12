/*
 * Checks what survives an activity restart, what stored data may contain, and the algorithm
 * fallback on older Android. The restart test closes its first scenario and calls start again. The
 * second launch reads the same stores, because freshDevice clears them only before each test.
 */
package com.example.cryptopad

import android.os.Build
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.cryptopad.core.KeyAlgorithm
import com.example.cryptopad.data.SecureOwnerKeysRepository
import com.example.cryptopad.data.secureOwnerKeysDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.util.ReflectionHelpers

class PersistenceTest : AppTestBase() {

    @Test
    fun contactsKeysAndAlgorithmSurviveARestart() {
        val firstRun = start()
        // A non-default algorithm is chosen, so the restart must restore it for "Generate X25519
        // Key" to appear.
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
        // The whole OwnerKey must compare equal, private PEM included, so storing it loses
        // nothing.
        assertEquals(key, viewModel().uiState.value.ownerKeys.single())
        assertEquals("Ann", viewModel().uiState.value.contacts.single().name)

        // Stored through the Keystore: no private PEM in plain storage.
        val prefs = app.getSharedPreferences("secure_keys_prefs", 0).all.values.joinToString()
        assertFalse(prefs.contains("PRIVATE KEY"))
        // The absence of KEYS_JSON shows the keys are not kept in this DataStore either.
        assertNull(runBlocking { app.secureOwnerKeysDataStore.data.first()[SecureOwnerKeysRepository.KEYS_JSON] })
    }

    @Test
    fun x25519IsDisabledBeforeAndroid13AndAStoredChoiceFallsBackToRsa() {
        // API 32 is one level below Android 13. The finally block sets SDK_INT to 35 even when an
        // assertion fails, so later tests in the JVM do not run at 32.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            // Saved before start, so the first load reads X25519 and must replace it with RSA.
            runBlocking { SecureOwnerKeysRepository(app).saveKeyAlgorithm("X25519") }
            start()
            assertEquals(KeyAlgorithm.RSA, viewModel().uiState.value.keyAlgorithm)
            compose.onNodeWithContentDescription("Select algorithm").performClick()
            // The X25519 option stays listed but disabled, while EC remains selectable.
            compose.onNodeWithText("X25519 (Android 13+)").assertIsNotEnabled()
            compose.onNodeWithText("EC").assertIsEnabled()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
