/*
 * Row composables for the two lists the app keeps: contacts and the owner's key pairs. Both take
 * the model object plus callbacks and hold no state. Contact selection is decided by the caller
 * and only reflected here in the icon, the container colour and the selectable semantics. Every
 * action is handed back through the callbacks. The key row derives a short preview from the public
 * key PEM text itself.
 */
package com.example.cryptopad.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.example.cryptopad.core.Contact
import com.example.cryptopad.core.OwnerKey
import com.example.cryptopad.ui.theme.Dimens

/**
 * A contact row: tapping selects it as recipient, which a check mark shows.
 */
@Composable
fun ContactListItem(
    contact: Contact,
    isSelected: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    ListItem(
        modifier = Modifier.selectable(selected = isSelected, onClick = onClick),
        headlineContent = { Text(contact.name) },
        leadingContent = {
            Icon(
                if (isSelected) Icons.Default.CheckCircle else Icons.Default.Person,
                contentDescription = if (isSelected) "Selected" else null,
                tint = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        trailingContent = {
            IconButton(onClick = onDelete) {
                // The description includes the name so each delete button is distinct, for example
                // "Delete Ann", and the tests click it by that text.
                Icon(Icons.Default.Delete, contentDescription = "Delete ${contact.name}")
            }
        },
        colors = ListItemDefaults.colors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface
        )
    )
}

/**
 * An owner key: its name, the start of its public key, and copy and delete actions.
 */
@Composable
fun OwnerKeyListItem(
    key: OwnerKey,
    onCopy: () -> Unit,
    onDelete: () -> Unit
) {
    // Skips blank lines and lines starting with the "-----" armour, and takes the first base64
    // body line. For a PEM opening with -----BEGIN PUBLIC KEY-----, the preview is the line after
    // it. With no such line, the preview is an empty string.
    val preview = key.publicKeyPem.lines().firstOrNull { it.isNotBlank() && !it.startsWith("-----") }.orEmpty()
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.paddingSmall / 2),
        colors = CardDefaults.cardColors()
    ) {
        ListItem(
            headlineContent = { Text(key.name) },
            supportingContent = { Text(preview, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            leadingContent = { Icon(Icons.Default.Lock, contentDescription = null) },
            trailingContent = {
                Row {
                    CryptoPadButton(text = "Copy", onClick = onCopy, type = ButtonType.TEXT, size = ButtonSize.SMALL)
                    IconButton(onClick = onDelete) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete ${key.name}")
                    }
                }
            }
        )
    }
}
