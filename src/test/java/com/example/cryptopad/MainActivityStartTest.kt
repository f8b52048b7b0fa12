/*
 * A smoke test of the first screen and of tab navigation. It launches the app, prints the
 * semantics tree to standard output and checks the start tab. It then switches tabs by clicking a
 * tab and by swiping the pager both ways, checking the view model's currentTab after each step.
 */
package com.example.cryptopad

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.example.cryptopad.presentation.Tab
import org.junit.Assert.assertEquals
import org.junit.Test

/** Also the README's start command: opens the app as a launcher does and prints the screen. */
class MainActivityStartTest : AppTestBase() {

    @Test
    fun opensOnSettingsAndSwitchesPages() {
        start()
        // useUnmergedTree prints every node instead of merged groups, and maxDepth 40 keeps deep
        // layouts whole in the dump.
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = 40))
        compose.onNodeWithText("CryptoPad").assertExists()
        compose.onNodeWithText("Generate New Key").assertExists()
        assertEquals(Tab.SETTINGS, viewModel().uiState.value.currentTab)

        compose.onNodeWithText("Pad").performClick()
        compose.waitForIdle()
        assertEquals(Tab.PAD, viewModel().uiState.value.currentTab)
        compose.onNodeWithText("Copy Output").assertExists()

        // Finds the pager as the node that supports scroll-to-index; the test needs it to be the
        // only such node on screen.
        val pager = compose.onNode(hasScrollToIndexAction())
        // From Pad, a right swipe goes back one page to Contacts, so Contacts comes directly
        // before Pad in page order.
        pager.performTouchInput { swipeRight() }
        compose.waitForIdle()
        assertEquals(Tab.CONTACTS, viewModel().uiState.value.currentTab)
        compose.onNodeWithText("No contacts yet").assertExists()

        pager.performTouchInput { swipeLeft() }
        compose.waitForIdle()
        assertEquals(Tab.PAD, viewModel().uiState.value.currentTab)
    }
}
