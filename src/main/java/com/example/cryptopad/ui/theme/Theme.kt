/*
 * Wraps the given content in MaterialTheme, using its default colors, typography and shapes.
 */
package com.example.cryptopad.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun CryptoPadTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        content = content
    )
}
