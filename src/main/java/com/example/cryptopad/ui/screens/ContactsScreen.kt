/*
 * Shows the contacts from MainUiState, narrowed by a search query typed on this screen, and passes
 * add, select and delete requests to the caller through callbacks instead of changing the list
 * itself. ContactsScreen holds three pieces of screen state: whether the add dialog is open, which
 * contact is waiting for delete confirmation, and the search text. Filtering keeps each contact's
 * position in the full list, so the select and delete callbacks always get indexes into
 * uiState.contacts. AddContactDialog checks the name and key with Validators and hands trimmed
 * values back, and the screen then closes the dialog.
 */
package com.example.cryptopad.ui.screens

import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.cryptopad.core.validation.Validators
import com.example.cryptopad.presentation.MainUiState
import com.example.cryptopad.ui.components.ButtonSize
import com.example.cryptopad.ui.components.ButtonType
import com.example.cryptopad.ui.components.CryptoPadButton
import com.example.cryptopad.ui.components.CryptoPadTextField
import com.example.cryptopad.ui.components.CryptoPadMultilineTextField
import com.example.cryptopad.ui.components.ContactsEmptyState
import com.example.cryptopad.ui.components.ConfirmationDialog
import com.example.cryptopad.ui.components.ContactListItem
import com.example.cryptopad.ui.components.SkeletonList
import com.example.cryptopad.ui.theme.Dimens

/**
 * Contact manager screen with search, list view, delete confirmation,
 * empty state, loading skeleton, and FAB for adding contacts.
 *
 * @param uiState       current [MainUiState] (contains contacts, loading state)
 * @param clipboardManager Android clipboard manager for paste support
 * @param onAddContact  callback with (name, publicKeyPem)
 * @param onSelectContact callback with (index)
 * @param onDeleteContact callback with (index)
 */
@Composable
fun ContactsScreen(
    uiState: MainUiState,
    clipboardManager: ClipboardManager,
    onAddContact: (name: String, publicKey: String) -> Unit,
    onSelectContact: (index: Int) -> Unit,
    onDeleteContact: (index: Int) -> Unit,
    listState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier
) {
    // Set to true by both the floating button and the empty-state button, and set back to false on
    // a successful add or on dismiss.
    var showAddDialog by remember { mutableStateOf(false) }
    // Null means no delete confirmation is open; otherwise it holds an index into the full
    // contacts list, not a position in the filtered list.
    var confirmDeleteIndex by remember { mutableStateOf<Int?>(null) }
    var searchQuery by remember { mutableStateOf("") }

    Scaffold(
        modifier = modifier,
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { showAddDialog = true },
                icon = { Icon(Icons.Default.Add, contentDescription = "Add contact") },
                text = { Text("Add Contact") }
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // ── Search bar ────────────────────────────────────────────────────
            if (uiState.contacts.isNotEmpty()) {
                // The search bar appears only when contacts exist; if the list empties, the query
                // is kept and applies again once contacts return.
                CryptoPadTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    label = "Search contacts",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Dimens.paddingLarge, vertical = Dimens.paddingSmall),
                    placeholder = "Type a name",
                    required = true,
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
                )
            }

            when {
                // ── Loading skeleton ──────────────────────────────────────────
                uiState.isLoading && uiState.contacts.isEmpty() -> {
                    // The skeleton shows only while loading with no contacts yet; a reload over an
                    // existing list keeps the list on screen.
                    SkeletonList()
                }

                // ── Empty state ───────────────────────────────────────────────
                uiState.contacts.isEmpty() -> {
                    // Reached only when not loading and the list is empty, so the empty state
                    // never hides an ongoing load.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        ContactsEmptyState(onAddClick = { showAddDialog = true })
                    }
                }

                // ── Filtered contact list ─────────────────────────────────────
                else -> {
                    // withIndex keeps each contact's original position through filtering: with
                    // contacts [A, B, C] and a query matching only C, filtered holds (2, C), and
                    // tapping that row calls onSelectContact(2).
                    val filtered = uiState.contacts.withIndex().filter { (_, contact) ->
                        Validators.nameMatches(contact.name, searchQuery)
                    }
                    // Contacts exist but none match the query, so a message replaces the list.
                    if (filtered.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            // The query is trimmed only for this message; filtering uses it
                            // exactly as typed.
                            Text(
                                text = "No contacts match \"${searchQuery.trim()}\"",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    } else {
                        // The scroll state comes from the caller, so the scroll position is kept
                        // by whoever owns listState rather than by this list.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(
                                horizontal = 0.dp,
                                vertical = Dimens.paddingSmall
                            )
                        ) {
                            // Rows are keyed by contact name, and selection compares the original
                            // index with uiState.selectedContactIndex; the delete icon only
                            // records the index, and deletion waits for the confirmation dialog.
                            items(
                                items = filtered,
                                key = { (_, contact) -> contact.name }
                            ) { (index, contact) ->
                                ContactListItem(
                                    contact = contact,
                                    isSelected = index == uiState.selectedContactIndex,
                                    onClick = { onSelectContact(index) },
                                    onDelete = { confirmDeleteIndex = index }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Add Contact dialog ────────────────────────────────────────────────────
    if (showAddDialog) {
        // The dialog closes only through onAdd, which the dialog calls after both fields pass
        // validation; failed checks keep it open and show the errors.
        AddContactDialog(
            clipboardManager = clipboardManager,
            onAdd = { name, key ->
                onAddContact(name, key)
                showAddDialog = false
            },
            onDismiss = { showAddDialog = false }
        )
    }

    // ── Delete confirmation dialog ────────────────────────────────────────────
    confirmDeleteIndex?.let { idx ->
        val contact = uiState.contacts.getOrNull(idx)
        // getOrNull covers a stored index that no longer fits the list, for example after the list
        // shrank; in that case no dialog is drawn.
        if (contact != null) {
            // visible is fixed at true because the enclosing let already decides whether the
            // dialog exists.
            ConfirmationDialog(
                visible = true,
                title = "Delete Contact?",
                message = "Are you sure you want to delete \"${contact.name}\"? " +
                        "This action cannot be undone.",
                confirmText = "Delete",
                isDestructive = true,
                onConfirm = {
                    onDeleteContact(idx)
                    confirmDeleteIndex = null
                },
                onDismiss = { confirmDeleteIndex = null }
            )
        }
    }
}

// ─── Add Contact Dialog ───────────────────────────────────────────────────────

@Composable
private fun AddContactDialog(
    clipboardManager: ClipboardManager,
    onAdd: (name: String, key: String) -> Unit,
    onDismiss: () -> Unit
) {
    // These values are remembered inside the dialog, which leaves the composition when
    // showAddDialog goes false, so each opening starts with empty fields and no errors.
    var name by remember { mutableStateOf("") }
    var publicKey by remember { mutableStateOf("") }
    var nameError by remember { mutableStateOf<String?>(null) }
    var keyError by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            CryptoPadButton(
                text = "Add",
                onClick = {
                    val nameResult = Validators.validateName(name)
                    val keyResult = Validators.validatePemKey(publicKey, false)
                    if (nameResult.isValid && keyResult.isValid) {
                        // Validation sees the raw input, but the caller receives the name and key
                        // with surrounding whitespace removed.
                        onAdd(name.trim(), publicKey.trim())
                    } else {
                        // Both error fields are set from their results in the same click, so every
                        // problem shows at once rather than one per press.
                        nameError = nameResult.errorMessage
                        keyError = keyResult.errorMessage
                    }
                },
                type = ButtonType.PRIMARY,
                size = ButtonSize.SMALL
            )
        },
        dismissButton = {
            CryptoPadButton(
                text = "Cancel",
                onClick = onDismiss,
                type = ButtonType.TEXT,
                size = ButtonSize.SMALL
            )
        },
        title = { Text("Add Contact") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Dimens.paddingMedium)
            ) {
                // Typing in either field clears that field's error right away, so a stale message
                // never stays next to edited text.
                CryptoPadTextField(
                    value = name,
                    onValueChange = { name = it; nameError = null },
                    label = "Contact Name",
                    placeholder = "Enter contact name",
                    errorMessage = nameError,
                    required = true
                )
                // The key field grows from three to five visible lines, which suits a multi-line
                // PEM block.
                CryptoPadMultilineTextField(
                    value = publicKey,
                    onValueChange = { publicKey = it; keyError = null },
                    label = "Public Key (PEM)",
                    placeholder = "Paste the contact's public key",
                    errorMessage = keyError,
                    maxLines = 5,
                    minLines = 3
                )
                // Reads the first item of the primary clip and turns it into text with
                // coerceToText; a missing clip gives an empty string.
                CryptoPadButton(
                    text = "Paste from Clipboard",
                    onClick = {
                        val clip = clipboardManager.primaryClip
                            ?.getItemAt(0)?.coerceToText(null)?.toString() ?: ""
                        if (clip.isNotBlank()) {
                            // A non-blank clip replaces the whole key field rather than inserting
                            // at the cursor, and clears any key error; a blank clip leaves both
                            // unchanged.
                            publicKey = clip
                            keyError = null
                        }
                    },
                    type = ButtonType.SECONDARY,
                    size = ButtonSize.SMALL,
                    fillMaxWidth = true
                )
            }
        }
    )
}
