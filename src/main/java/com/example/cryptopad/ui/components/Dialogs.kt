/*
 * Dialog and overlay composables shared by the screens. Each takes a visibility flag and draws
 * nothing while it is false, so callers keep them in the tree and toggle the flag from state.
 * Buttons come from CryptoPadButton with a ButtonType and ButtonSize. The two loading forms share
 * one private card holding a spinner and optional text: LoadingOverlay dims the layout it is
 * placed in, while LoadingDialog opens a separate window.
 */
package com.example.cryptopad.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import com.example.cryptopad.ui.theme.Dimens

/**
 * Asks before an action; a destructive confirm button is drawn in the danger style.
 */
@Composable
fun ConfirmationDialog(
    visible: Boolean,
    title: String,
    message: String,
    confirmText: String,
    isDestructive: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The dialog stays up until the caller sets visible to false. None of the callbacks here hide
    // it by themselves.
    if (!visible) return
    // Back presses and outside taps call onDismiss, the same callback as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            CryptoPadButton(
                text = confirmText,
                onClick = onConfirm,
                type = if (isDestructive) ButtonType.DANGER else ButtonType.PRIMARY,
                size = ButtonSize.SMALL
            )
        },
        dismissButton = {
            CryptoPadButton(text = "Cancel", onClick = onDismiss, type = ButtonType.TEXT, size = ButtonSize.SMALL)
        }
    )
}

/**
 * Error dialog; a Retry button appears only with onRetry, and runs it before closing.
 */
@Composable
fun ErrorDialog(
    show: Boolean,
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onRetry: (() -> Unit)?
) {
    if (!show) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            if (onRetry != null) {
                // Retry runs onRetry first and then onDismiss in one click handler, so one tap
                // both triggers the retry and asks the caller to close the dialog.
                CryptoPadButton(
                    text = "Retry",
                    onClick = {
                        onRetry()
                        onDismiss()
                    },
                    size = ButtonSize.SMALL
                )
            } else {
                // Without onRetry there is a single OK button and no dismiss button, and both
                // paths end in onDismiss.
                CryptoPadButton(text = "OK", onClick = onDismiss, size = ButtonSize.SMALL)
            }
        },
        dismissButton = if (onRetry != null) {
            { CryptoPadButton(text = "Dismiss", onClick = onDismiss, type = ButtonType.TEXT, size = ButtonSize.SMALL) }
        } else null
    )
}

/**
 * A spinner with its message over the whole screen while loading.
 */
@Composable
fun LoadingOverlay(isLoading: Boolean, message: String?) {
    if (!isLoading) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.4f)),
        contentAlignment = Alignment.Center
    ) {
        LoadingCard(message)
    }
}

/**
 * The same spinner and message in a dialog window.
 */
@Composable
fun LoadingDialog(isVisible: Boolean, message: String) {
    if (!isVisible) return
    // The empty onDismissRequest ignores back presses and outside taps, so the dialog disappears
    // only when isVisible becomes false.
    Dialog(onDismissRequest = { }) {
        LoadingCard(message)
    }
}

/**
 * Shared body of both loading forms: a spinner and text in a padded row inside a Card.
 */
@Composable
private fun LoadingCard(message: String?) {
    Card {
        Row(
            modifier = Modifier.padding(Dimens.paddingLarge),
            horizontalArrangement = Arrangement.spacedBy(Dimens.paddingMedium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator()
            // A null message, which only LoadingOverlay can pass, leaves the spinner alone in the
            // row.
            message?.let { Text(it) }
        }
    }
}
