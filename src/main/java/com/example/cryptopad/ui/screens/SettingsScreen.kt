/*
 * Renders the key-management screen: a card for naming and generating a new key pair with a chosen
 * algorithm, and a list of existing owner keys that can be copied or deleted. Key data, the
 * selected algorithm and the progress flags all come in through MainUiState, and every change
 * leaves through the callbacks. The screen itself keeps only short-lived input state: the typed
 * name, its error and a pending delete index. A new key flows from the text field through
 * GenerateKeySplitButton's onGenerate, which validates the name before calling onGenerateKey. A
 * delete flows from a list item to a confirmation dialog, and only from there to onDeleteKey.
 */
package com.example.cryptopad.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.cryptopad.core.KeyAlgorithm
import com.example.cryptopad.core.validation.Validators
import com.example.cryptopad.crypto.KeyPairUtils
import com.example.cryptopad.presentation.MainUiState
import com.example.cryptopad.ui.components.CryptoPadTextField
import com.example.cryptopad.ui.components.ConfirmationDialog
import com.example.cryptopad.ui.components.LoadingDialog
import com.example.cryptopad.ui.components.OwnerKeyListItem
import com.example.cryptopad.ui.components.OwnerKeysEmptyState
import com.example.cryptopad.ui.components.SkeletonList
import com.example.cryptopad.ui.theme.Dimens

/**
 * The list, the algorithm and the loading/generating flags are read from uiState on each
 * recomposition. listState defaults to a remembered state but can be passed in, so the caller can
 * keep the scroll position.
 */
@Composable
fun SettingsScreen(
    uiState: MainUiState,
    clipboardManager: ClipboardManager,
    onGenerateKey: (String) -> Unit,
    onSelectAlgorithm: (KeyAlgorithm) -> Unit,
    onDeleteKey: (Int) -> Unit,
    listState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier
) {
    // keyName and keyNameError live only as long as this composition. Any keystroke clears the
    // error, so a validation message stays visible only until the user edits the name.
    var keyName by remember { mutableStateOf("") }
    var keyNameError by remember { mutableStateOf<String?>(null) }
    // Null means no delete is pending. A non-null value is a position in uiState.ownerKeys and is
    // what makes the confirmation dialog appear.
    var confirmDeleteIndex by remember { mutableStateOf<Int?>(null) }
    val context = LocalContext.current
    // The name field is disabled while a key pair is being generated, so the name cannot change
    // mid-request.
    val uiEnabled = !uiState.isGeneratingKey

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(Dimens.paddingLarge)
    ) {
        // Generate key section
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        ) {
            Column(
                modifier = Modifier.padding(Dimens.paddingLarge),
                verticalArrangement = Arrangement.spacedBy(Dimens.paddingMedium)
            ) {
                Text(
                    text = "Generate New Key",
                    style = MaterialTheme.typography.titleMedium
                )

                CryptoPadTextField(
                    value = keyName,
                    onValueChange = {
                        keyName = it
                        keyNameError = null
                    },
                    label = "Key Name",
                    placeholder = "Enter a name for your key",
                    errorMessage = keyNameError,
                    enabled = uiEnabled,
                    singleLine = true
                )

                val algorithm = uiState.keyAlgorithm
                // This check only decides whether the Generate button is enabled; for example, "
                // " keeps it disabled. Full validation happens in onGenerate through
                // Validators.validateName.
                val isNameValid = keyName.isNotBlank()

                GenerateKeySplitButton(
                    algorithm = algorithm,
                    isGenerating = uiState.isGeneratingKey,
                    enabled = isNameValid,
                    onGenerate = {
                        val validation = Validators.validateName(keyName)
                        if (validation.isValid) {
                            // The name is trimmed before it is sent, so "  Work " becomes "Work".
                            // The field and the error are reset only on success, so a rejected
                            // name stays in place for editing.
                            onGenerateKey(keyName.trim())
                            keyName = ""
                            keyNameError = null
                        } else {
                            // The validator's message is shown under the field until the next
                            // keystroke clears it.
                            keyNameError = validation.errorMessage
                        }
                    },
                    onSelectAlgorithm = onSelectAlgorithm
                )
            }
        }

        Spacer(modifier = Modifier.height(Dimens.paddingExtraLarge))

        // Keys list section
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Your Keys",
                style = MaterialTheme.typography.titleLarge
            )
            // The count badge appears only when there is at least one key, so an empty list never
            // shows "0".
            if (uiState.ownerKeys.isNotEmpty()) {
                Badge {
                    Text(uiState.ownerKeys.size.toString())
                }
            }
        }

        Spacer(modifier = Modifier.height(Dimens.paddingMedium))

        // Placeholders are shown only while loading with nothing to display yet. If keys already
        // exist during a reload, the real list stays visible instead.
        if (uiState.isLoading && uiState.ownerKeys.isEmpty()) {
            SkeletonList(
                count = 3
            )
        } else if (uiState.ownerKeys.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // The empty-state action only prefills the name field with "My First Key". It does
                // not generate anything; the user still has to press Generate.
                OwnerKeysEmptyState(
                    onAction = {
                        keyName = "My First Key"
                    }
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                state = listState,
                contentPadding = PaddingValues(vertical = Dimens.paddingSmall)
            ) {
                // Items are keyed by key.name, so LazyColumn needs the names to be unique within
                // the list. The delete action records the item's position, not the key, and that
                // position is what later reaches onDeleteKey.
                itemsIndexed(uiState.ownerKeys, key = { _, key -> key.name }) { index, ownerKey ->
                    OwnerKeyListItem(
                        key = ownerKey,
                        onCopy = {
                            val clip = ClipData.newPlainText("publicKey", ownerKey.publicKeyPem)
                            clipboardManager.setPrimaryClip(clip)
                            Toast.makeText(context, "Public key copied", Toast.LENGTH_SHORT).show()
                        },
                        onDelete = {
                            confirmDeleteIndex = index
                        }
                    )
                }
            }
        }
        
        // Loading dialog
        LoadingDialog(
            isVisible = uiState.isGeneratingKey,
            message = "Generating key pair..."
        )
        
        // Confirmation dialog
        confirmDeleteIndex?.let { index ->
            val keyToDelete = uiState.ownerKeys.getOrNull(index)
            
            // The dialog is drawn only while the pending index still points at a key in the
            // current list. For example, index 2 in a two-item list gives null and no dialog.
            // Confirming passes the same index to onDeleteKey and then clears the pending state;
            // dismissing only clears it.
            if (keyToDelete != null) {
                // The dialog is shown only when a delete is pending, so visible is always true at
                // this point.
                ConfirmationDialog(
                    visible = true,
                    title = "Delete Key?",
                    message = "Are you sure you want to delete \"${keyToDelete.name}\"? You will not be able to decrypt messages encrypted with this key.",
                    confirmText = "Delete",
                    isDestructive = true,
                    onConfirm = {
                        onDeleteKey(index)
                        confirmDeleteIndex = null
                    },
                    onDismiss = { confirmDeleteIndex = null }
                )
            }
        }
    }
}

/**
 * A split button: the wide left part starts generation and the narrow right part opens the
 * algorithm menu. menuExpanded is local to this composable and is reset whenever the menu closes.
 */
@Composable
private fun GenerateKeySplitButton(
    algorithm: KeyAlgorithm,
    isGenerating: Boolean,
    enabled: Boolean,
    onGenerate: () -> Unit,
    onSelectAlgorithm: (KeyAlgorithm) -> Unit
) {
    var menuExpanded by remember { mutableStateOf(false) }
    // Only the outer corners are rounded, so the two buttons, separated by a 2dp gap, read as one
    // pill shape.
    val shapeLeft = RoundedCornerShape(topStart = 50.dp, bottomStart = 50.dp)
    val shapeRight = RoundedCornerShape(topEnd = 50.dp, bottomEnd = 50.dp)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Generate needs both a non-blank name and no generation in progress. The dropdown button
        // needs only the second, so the algorithm can be changed while the name field is still
        // empty.
        Button(
            onClick = onGenerate,
            modifier = Modifier
                .weight(1f)
                .height(Dimens.buttonHeightMedium),
            enabled = enabled && !isGenerating,
            shape = shapeLeft
        ) {
            // While generating, a small spinner sits before the label inside the disabled button.
            if (isGenerating) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(Dimens.paddingSmall))
            }
            // The label follows the algorithm from uiState, so it changes only after
            // onSelectAlgorithm has updated the state upstream.
            Text("Generate ${algorithm.displayName} Key")
        }

        Spacer(modifier = Modifier.width(2.dp))

        Box(contentAlignment = Alignment.TopStart) {
            Button(
                onClick = { menuExpanded = true },
                modifier = Modifier.height(Dimens.buttonHeightMedium),
                enabled = !isGenerating,
                shape = shapeRight,
                contentPadding = PaddingValues(horizontal = Dimens.paddingSmall)
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = "Select algorithm"
                )
            }

            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false }
            ) {
                // Every KeyAlgorithm entry is listed. Entries that KeyPairUtils reports as
                // unsupported get an "(Android 13+)" suffix and are disabled, so they cannot be
                // picked. The current algorithm carries a check mark, and picking any enabled
                // entry reports it and closes the menu.
                KeyAlgorithm.entries.forEach { alg ->
                    val supported = KeyPairUtils.isSupported(alg)
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = if (supported) alg.displayName else "${alg.displayName} (Android 13+)"
                            )
                        },
                        onClick = {
                            onSelectAlgorithm(alg)
                            menuExpanded = false
                        },
                        trailingIcon = if (alg == algorithm) {
                            { Icon(Icons.Default.Check, contentDescription = null) }
                        } else null,
                        enabled = supported
                    )
                }
            }
        }
    }
}
