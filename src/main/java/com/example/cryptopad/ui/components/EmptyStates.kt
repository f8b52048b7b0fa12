/*
 * Placeholder content for lists with nothing to show. Two fixed-text empty states feed one private
 * layout with a title, a centred explanation and a single action button. A skeleton list draws
 * grey bars while data first loads. None of these hold state; the caller decides when to show them
 * and what the action does.
 */
package com.example.cryptopad.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.example.cryptopad.ui.theme.Dimens

/** Shown while there are no contacts. */
@Composable
fun ContactsEmptyState(onAddClick: () -> Unit) {
    EmptyState(
        title = "No contacts yet",
        text = "Add a contact's public key to encrypt messages for them.",
        actionText = "Add Contact",
        onAction = onAddClick
    )
}

/** Shown while there are no owner keys. */
@Composable
fun OwnerKeysEmptyState(onAction: () -> Unit) {
    EmptyState(
        title = "No keys yet",
        text = "Create your first key pair to receive encrypted messages.",
        actionText = "Name My First Key",
        onAction = onAction
    )
}

/**
 * Common column for both empty states. The button is a CryptoPadButton with its default type and
 * size.
 */
@Composable
private fun EmptyState(title: String, text: String, actionText: String, onAction: () -> Unit) {
    Column(
        modifier = Modifier.padding(Dimens.paddingExtraLarge),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.paddingMedium)
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // The explanation uses onSurfaceVariant, so it reads with less emphasis than the title.
        Text(
            text,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        CryptoPadButton(text = actionText, onClick = onAction)
    }
}

/** Placeholder rows while the first load runs. */
@Composable
fun SkeletonList(count: Int = 5) {
    Column(
        modifier = Modifier.padding(Dimens.paddingLarge),
        verticalArrangement = Arrangement.spacedBy(Dimens.paddingMedium)
    ) {
        // Draws count bars. A count of 0 gives an empty padded column, and a negative count also
        // draws nothing because repeat runs zero times.
        repeat(count) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(Dimens.buttonHeightLarge)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(Dimens.CornerRadiusMedium))
            )
        }
    }
}
