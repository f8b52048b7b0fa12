/*
 * Builds the app's single Compose screen: a scaffold with a title, a three-item bottom navigation
 * bar, a snackbar host, and a horizontal pager whose pages are the settings, contacts and pad
 * screens. The selected tab lives in MainUiState, owned by the view model, and two effects keep
 * the pager and that state in step in both directions. An error message in the state is shown once
 * as a snackbar and then cleared. Every page receives the same uiState and clipboard manager and
 * passes user actions to view model method references, so the composables here hold only scroll,
 * pager, focus and snackbar state.
 */
package com.example.cryptopad

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import com.example.cryptopad.presentation.MainUiState
import com.example.cryptopad.presentation.MainViewModel
import com.example.cryptopad.presentation.Tab
import com.example.cryptopad.ui.components.ButtonSize
import com.example.cryptopad.ui.components.ButtonType
import com.example.cryptopad.ui.components.CryptoPadButton
import com.example.cryptopad.ui.components.CryptoPadMultilineTextField
import com.example.cryptopad.ui.screens.ContactsScreen
import com.example.cryptopad.ui.screens.SettingsScreen
import com.example.cryptopad.ui.theme.Dimens

/**
 * Holds no app data of its own; it redraws from whatever uiState the caller passes and reports
 * every change back through viewModel.
 */
@Composable
fun MainScreen(
    uiState: MainUiState,
    clipboardManager: ClipboardManager,
    viewModel: MainViewModel
) {
    // Remembered so the same host survives recomposition; the error effect and the SnackbarHost
    // must share this one instance.
    val snackbarHostState = remember { SnackbarHostState() }
    // Both list states are hoisted here rather than created inside each page, so scroll positions
    // are kept when the pager drops an off-screen page and later composes it again.
    val settingsListState = rememberLazyListState()
    val contactsListState = rememberLazyListState()
    // Page index equals the enum ordinal throughout: the initial page, the scroll target and the
    // page-to-screen lookup all rely on it.
    val tabs = Tab.entries
    // Starting on the stored tab's ordinal shows that page on the first frame without an animated
    // scroll.
    val pagerState = rememberPagerState(initialPage = uiState.currentTab.ordinal) { tabs.size }
    // Read during composition, because the collector below runs in a coroutine where composition
    // locals cannot be read.
    val focusManager = LocalFocusManager.current

    // Scroll the pager when the selected tab changes from outside the pager
    LaunchedEffect(uiState.currentTab) {
        // Skips the scroll when the change came from a swipe. For example, a swipe settles on page
        // 1 and selectTab is called. When currentTab then changes, currentPage is already 1, so no
        // second animation starts.
        if (pagerState.currentPage != uiState.currentTab.ordinal) {
            pagerState.animateScrollToPage(uiState.currentTab.ordinal)
        }
    }

    // Report swiped pages back as the selected tab
    LaunchedEffect(pagerState) {
        // snapshotFlow emits the current settled page when collection starts and then only when it
        // changes. As a result, selectTab also runs once on launch with the initial tab, and again
        // after a tap-driven scroll settles on its target.
        snapshotFlow { pagerState.settledPage }.collect { settledPage ->
            focusManager.clearFocus()
            // Focus is dropped before the tab changes, so a text field on the page being left does
            // not keep it.
            viewModel.selectTab(tabs[settledPage])
        }
    }

    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // message cleared. Clearing it to null relaunches this effect with nothing to show. If a
    // different message arrives meanwhile, the running effect is cancelled and the new one is
    // shown.
    LaunchedEffect(uiState.errorMessage) {
        uiState.errorMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearErrorMessage()
        }
    }

    Scaffold(
        topBar = {
            Text(
                text = "CryptoPad",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(Dimens.paddingMedium)
            )
        },
        bottomBar = {
            NavigationBar {
                // Selection is read from uiState, not from the pager, and clicks only call
                // selectTab. The scroll itself is done by the currentTab effect above.
                NavigationBarItem(
                    selected = uiState.currentTab == Tab.SETTINGS,
                    onClick = { viewModel.selectTab(Tab.SETTINGS) },
                    icon = {
                        Icon(
                            Icons.Default.Settings,
                            contentDescription = "Settings"
                        )
                    },
                    label = { Text("Settings") }
                )
                NavigationBarItem(
                    selected = uiState.currentTab == Tab.CONTACTS,
                    onClick = { viewModel.selectTab(Tab.CONTACTS) },
                    icon = { Icon(Icons.Default.Person, contentDescription = "Contacts") },
                    label = { Text("Contacts") }
                )
                NavigationBarItem(
                    selected = uiState.currentTab == Tab.PAD,
                    onClick = { viewModel.selectTab(Tab.PAD) },
                    icon = { Icon(Icons.Default.Create, contentDescription = "Pad") },
                    label = { Text("Pad") }
                )
            }
        },
        snackbarHost = {
            SnackbarHost(
                hostState = snackbarHostState
            )
        }
    ) { paddingValues ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) { page ->
            when (tabs[page]) {
                Tab.SETTINGS -> {
                    // Receives its hoisted list state so the settings list keeps its position
                    // across page changes.
                    SettingsScreen(
                        uiState = uiState,
                        clipboardManager = clipboardManager,
                        onGenerateKey = viewModel::generateOwnerKey,
                        onSelectAlgorithm = viewModel::setKeyAlgorithm,
                        onDeleteKey = viewModel::deleteOwnerKey,
                        listState = settingsListState
                    )
                }

                Tab.CONTACTS -> {
                    // Selecting a contact here sets selectedContactIndex, which the pad page needs
                    // before Encrypt is enabled.
                    ContactsScreen(
                        uiState = uiState,
                        clipboardManager = clipboardManager,
                        onAddContact = viewModel::addContact,
                        onSelectContact = viewModel::selectContact,
                        onDeleteContact = viewModel::deleteContact,
                        listState = contactsListState
                    )
                }

                Tab.PAD -> {
                    // Receives only callbacks with no list state, because its layout is a fixed
                    // column rather than a scrolling list.
                    PadScreen(
                        uiState = uiState,
                        clipboardManager = clipboardManager,
                        onEncrypt = viewModel::encrypt,
                        onDecrypt = viewModel::decrypt,
                        onInputChange = viewModel::updateEncryptionInput,
                        onClear = viewModel::clearEncryption
                    )
                }
            }
        }
    }
}

/**
 * Lays out the input card and the output card with equal weight, a status line between them, and a
 * setup notice at the bottom while no owner keys exist. Every enabled flag and message is derived
 * from uiState on each recomposition.
 */
@Composable
private fun PadScreen(
    uiState: MainUiState,
    clipboardManager: ClipboardManager,
    onEncrypt: () -> Unit,
    onDecrypt: () -> Unit,
    onInputChange: (String) -> Unit,
    onClear: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(Dimens.paddingMedium),
        modifier = Modifier
            .fillMaxSize()
            .padding(Dimens.paddingLarge)
    ) {
        // Both cards use weight(1f), so they split equally the height left after the status text
        // and the optional setup card.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(Dimens.paddingMedium),
                modifier = Modifier
                    .padding(Dimens.paddingMedium)
            ) {
                // Every edit goes straight to the view model through onInputChange. The field
                // shows only what uiState.encryptionInput holds afterwards.
                CryptoPadMultilineTextField(
                    value = uiState.encryptionInput,
                    onValueChange = onInputChange,
                    label = "Enter plain/cipher text",
                    placeholder = "Type or paste your text here",
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    minLines = 1,
                    maxLength = 10000,
                    enabled = true
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(Dimens.paddingSmall),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // A negative selectedContactIndex means no recipient is chosen.
                    // Whitespace-only input such as "   " counts as blank and also disables this
                    // button.
                    CryptoPadButton(
                        text = "Encrypt",
                        onClick = onEncrypt,
                        enabled = uiState.selectedContactIndex >= 0
                                && uiState.encryptionInput.isNotBlank(),
                        type = ButtonType.PRIMARY,
                        size = ButtonSize.SMALL,
                        modifier = Modifier.weight(1f)
                    )

                    // Decryption needs at least one owner key rather than a selected recipient, so
                    // it can be enabled while Encrypt is not.
                    CryptoPadButton(
                        text = "Decrypt",
                        onClick = onDecrypt,
                        enabled = uiState.ownerKeys.isNotEmpty()
                                && uiState.encryptionInput.isNotBlank(),
                        type = ButtonType.PRIMARY,
                        size = ButtonSize.SMALL,
                        modifier = Modifier.weight(1f)
                    )

                    // Always enabled, even when both fields are already empty.
                    CryptoPadButton(
                        text = "Clear",
                        onClick = onClear,
                        type = ButtonType.SECONDARY,
                        size = ButtonSize.SMALL,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        // Precedence: any lastOperationInfo is shown first. Failing that, a missing recipient
        // shows the hint. Otherwise a single space is shown.
        Text(
            text = uiState.lastOperationInfo ?: run {
                if (uiState.selectedContactIndex < 0) {
                    "Select a recipient in Contacts tab to encrypt messages"
                } else {
                    " "
                }
            },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge,
            color = if (uiState.lastOperationInfo == null && uiState.selectedContactIndex < 0) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.primary
            },
            modifier = Modifier.fillMaxWidth()
        )

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(Dimens.paddingMedium),
                modifier = Modifier
                    .padding(Dimens.paddingMedium)
            ) {
                // Read-only with a no-op change handler. The output changes only when the view
                // model updates encryptionOutput.
                CryptoPadMultilineTextField(
                    value = uiState.encryptionOutput,
                    onValueChange = { },
                    label = "Output",
                    readOnly = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    minLines = 1,
                    enabled = true
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(Dimens.paddingSmall),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The blank check is repeated inside the click handler, although the button is
                    // already disabled for blank output.
                    CryptoPadButton(
                        text = "Copy Output",
                        onClick = {
                            if (uiState.encryptionOutput.isNotBlank()) {
                                val clip = ClipData.newPlainText("output", uiState.encryptionOutput)
                                clipboardManager.setPrimaryClip(clip)
                            }
                        },
                        enabled = uiState.encryptionOutput.isNotBlank(),
                        type = ButtonType.PRIMARY,
                        size = ButtonSize.SMALL,
                        modifier = Modifier.weight(1f)
                    )

                    // Takes the first item of the primary clip, and coerceToText turns non-text
                    // items into text. A missing clip or item becomes "", and blank results are
                    // ignored so the current input is not wiped. A non-blank paste replaces the
                    // whole input rather than inserting at the cursor.
                    CryptoPadButton(
                        text = "Paste Input",
                        onClick = {
                            val text = clipboardManager.primaryClip
                                ?.getItemAt(0)
                                ?.coerceToText(null)?.toString() ?: ""
                            if (text.isNotBlank()) {
                                onInputChange(text)
                            }
                        },
                        type = ButtonType.SECONDARY,
                        size = ButtonSize.SMALL,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        // Shown under the same condition that disables Decrypt, which is an empty ownerKeys list.
        if (uiState.ownerKeys.isEmpty()) {
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                )
            ) {
                // trimIndent removes the shared leading indentation and the blank first and last
                // lines of the raw string.
                Text(
                    text = """
                        SETUP REQUIRED
                        Go to Settings tab to generate your keys first.
                        Your public key can be shared to collaborators to exchange secret messages.
                    """.trimIndent(),
                    modifier = Modifier.padding(Dimens.paddingLarge)
                )
            }
        }
    }
}
