/*
 * Drives the Contacts tab end to end: adding a contact through the dialog with its validation
 * messages, rejecting a name that differs only in case, searching with case folding, and selecting
 * and deleting rows. startOnContacts seeds contacts through the view model rather than the UI,
 * waits for each one to reach state, and then switches tabs. Assertions check both the UI tree and
 * what ContactsRepository has on disk.
 */
package com.example.cryptopad

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.cryptopad.core.KeyAlgorithm
import com.example.cryptopad.crypto.KeyPairUtils
import com.example.cryptopad.data.ContactsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ContactsScreenTest : AppTestBase() {

    /**
     * One generated EC public key is shared by every contact in a test. The checks need a valid
     * PEM, not distinct keys.
     */
    private val pem = KeyPairUtils.publicKeyToPem(KeyPairUtils.generate(KeyAlgorithm.EC))

    /**
     * Matches the editable node whose text contains the label, so it finds the field itself rather
     * than some other text node.
     */
    private fun field(label: String) = compose.onNode(hasText(label, substring = true) and hasSetTextAction())

    private fun startOnContacts(vararg names: String) {
        start()
        names.forEachIndexed { i, name ->
            viewModel().addContact(name, pem)
            // After the i-th call the list must hold i + 1 entries, so each addition is confirmed
            // before the next one starts.
            compose.waitUntil { viewModel().uiState.value.contacts.size == i + 1 }
        }
        compose.onNodeWithText("Contacts").performClick()
        compose.waitForIdle()
    }

    @Test
    fun addsAContactThroughTheDialog() {
        startOnContacts()
        // onFirst is used because more than one node carries "Add Contact" on an empty list, and
        // the first one opens the dialog.
        compose.onAllNodesWithText("Add Contact").onFirst().performClick()
        // Submitting with both fields empty shows both validation messages at once.
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Name cannot be empty").assertExists()
        compose.onNodeWithText("Key cannot be empty").assertExists()

        field("Contact Name").performTextInput("Bob")
        field("Public Key").performTextInput("not a key")
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Invalid key format: missing BEGIN PUBLIC KEY").assertExists()

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("key", pem))
        // The pasted PEM must replace "not a key", since the next Add succeeds.
        compose.onNodeWithText("Paste from Clipboard").performClick()
        compose.onNodeWithText("Add").performClick()
        compose.waitUntil { viewModel().uiState.value.contacts.size == 1 }

        // The new contact becomes the selection at index 0, and the stored key equals the pasted
        // PEM exactly.
        compose.onNodeWithText("Bob").assertIsSelected()
        assertEquals(0, viewModel().uiState.value.selectedContactIndex)
        assertEquals(pem, runBlocking { ContactsRepository(app).load() }.single().publicKeyPem)
    }

    @Test
    fun duplicateNameShowsSnackbar() {
        startOnContacts("Bob")
        compose.onNodeWithContentDescription("Add contact").performClick()
        // "BOB" against the existing "Bob": the duplicate check ignores case, so nothing is added.
        field("Contact Name").performTextInput("BOB")
        field("Public Key").performTextInput(pem)
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Contact with this name already exists").assertExists()
        assertEquals(1, viewModel().uiState.value.contacts.size)
    }

    @Test
    fun searchFiltersByName() {
        startOnContacts("Straße", "Bob")
        // "STRASSE" finds "Straße", so the search folds case beyond simple lower-casing, with ß
        // matching ss.
        field("Search contacts").performTextInput("STRASSE")
        compose.onNodeWithText("Straße").assertExists()
        compose.onNodeWithText("Bob").assertDoesNotExist()
        // performTextInput appends, so the query becomes "STRASSEzz", which the empty-result
        // message quotes as typed.
        field("Search contacts").performTextInput("zz")
        compose.onNodeWithText("No contacts match \"STRASSEzz\"").assertExists()
    }

    @Test
    fun selectsAndDeletesContacts() {
        startOnContacts("Ann", "Bob", "Cid")
        compose.onNodeWithText("Bob").performClick()
        compose.onNodeWithText("Bob").assertIsSelected()
        compose.onNodeWithText("Ann").assertIsNotSelected()

        compose.onNodeWithContentDescription("Delete Ann").performClick()
        compose.onNodeWithText("Delete Contact?").assertExists()
        // This is the Delete button in the confirmation dialog; the row's icon only opened the
        // dialog.
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil { viewModel().uiState.value.contacts.size == 2 }
        compose.onNodeWithText("Ann").assertDoesNotExist()
        // The selected contact moved up one place, and the selection with it.
        compose.onNodeWithText("Bob").assertIsSelected()
        // Storage keeps the remaining order: Ann is gone, and Bob and Cid stay in their former
        // sequence.
        assertEquals(listOf("Bob", "Cid"), runBlocking { ContactsRepository(app).load() }.map { it.name })
    }
}
