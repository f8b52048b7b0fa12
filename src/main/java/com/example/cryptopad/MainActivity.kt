/*
 * Hosts the app's single Compose screen: the activity draws edge to edge, pads content by system
 * bar and display cutout insets, and renders MainScreen, an error dialog and a loading overlay,
 * all from one UI state collected from MainViewModel.
 */
package com.example.cryptopad

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.cryptopad.presentation.MainViewModel
import com.example.cryptopad.ui.components.ErrorDialog
import com.example.cryptopad.ui.components.LoadingOverlay
import com.example.cryptopad.ui.theme.CryptoPadTheme

/**
 * Main activity for CryptoPad application.
 * 
 * Features:
 * - Edge-to-edge rendering
 * - Error dialog and loading overlay driven by the UI state
 */
class MainActivity : ComponentActivity() {
    
    /**
     * Obtained through viewModels(), so the same instance survives configuration changes such as
     * rotation and keeps its UI state across them.
     */
    private val viewModel: MainViewModel by viewModels()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Enable edge-to-edge for immersive experience
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        // Get clipboard manager for the main screen
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        
        // Because the decor no longer fits system windows, the Surface pads itself by the union of
        // system bar and display cutout insets; without that padding the content would sit under
        // the status and navigation bars.
        setContent {
            CryptoPadTheme {
                // Collected only while the activity is at least started, so updates pause in the
                // background; each new state value recomposes this block.
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                
                // Main content
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(
                            WindowInsets.systemBars.union(WindowInsets.displayCutout)
                        ),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The error dialog and loading overlay below sit outside the padded Surface;
                    // the overlay shows only when isLoading is true and loadingMessage is
                    // non-null, so isLoading true with a null message shows nothing.
                    MainScreen(
                        uiState = uiState,
                        clipboardManager = clipboardManager,
                        viewModel = viewModel
                    )
                }
                
                // Error dialogs
                ErrorDialog(
                    show = uiState.showErrorDialog,
                    title = uiState.errorDialogTitle,
                    message = uiState.errorDialogMessage,
                    onDismiss = { viewModel.clearError() },
                    onRetry = uiState.errorDialogRetryAction
                )
                
                // Loading overlay
                LoadingOverlay(
                    isLoading = uiState.isLoading && uiState.loadingMessage != null,
                    message = uiState.loadingMessage
                )
            }
        }
    }
}
