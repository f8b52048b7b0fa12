/*
 * Wraps Material 3 OutlinedTextField in two app-styled fields, and both turn one nullable error
 * message into the error flag and red supporting text. Callers therefore pass a single value
 * instead of two. The single-line variant marks required fields in its label. The multi-line
 * variant applies an optional length cap to every edit before the caller's callback sees it.
 */
package com.example.cryptopad.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Single-line text field; an error message is shown under it and marks it in error, and a
 * required field has " *" after its label.
 */
@Composable
fun CryptoPadTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    errorMessage: String? = null,
    required: Boolean = false,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(if (required) "$label *" else label) },
        placeholder = placeholder?.let { { Text(it) } },
        isError = errorMessage != null,
        supportingText = errorMessage?.let { { Text(it, color = MaterialTheme.colorScheme.error) } },
        enabled = enabled,
        singleLine = singleLine,
        leadingIcon = leadingIcon
    )
}

/**
 * Multi-line text field; input past maxLength is cut off.
 */
@Composable
fun CryptoPadMultilineTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    errorMessage: String? = null,
    minLines: Int = 3,
    maxLines: Int = Int.MAX_VALUE,
    maxLength: Int? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(if (maxLength != null) it.take(maxLength) else it) },
        modifier = modifier,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        isError = errorMessage != null,
        supportingText = errorMessage?.let { { Text(it, color = MaterialTheme.colorScheme.error) } },
        minLines = minLines,
        maxLines = maxLines,
        enabled = enabled,
        readOnly = readOnly
    )
}
