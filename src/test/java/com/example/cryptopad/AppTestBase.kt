/*
 * Shared JUnit base for the Robolectric UI tests. Each test first gets freshDevice, then calls
 * start, and may call it again after closing a scenario to act as a restart. It reads state
 * through viewModel(), which looks up the activity's MainViewModel. closeApp closes the last
 * launched scenario. The compose rule is empty, so it attaches to whatever activity
 * ActivityScenario launches rather than creating its own.
 */
package com.example.cryptopad

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.cryptopad.data.ContactsRepository
import com.example.cryptopad.data.OwnerKeysRepository
import com.example.cryptopad.data.secureOwnerKeysDataStore
import com.example.cryptopad.presentation.MainViewModel
import keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A fresh device for each test: the stand-in Keystore installed and the app's stores emptied
 * (DataStore instances live as long as the JVM). start() launches MainActivity as a launcher does
 * and waits for its first load.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun freshDevice() {
        // Runs first, so the store clearing below and the activity launched later both see the
        // installed Keystore.
        AndroidKeyStoreStandIn.install()
        // The view model factory is a process-wide singleton holding the first test's Application;
        // dropping it gives this test's view model this test's Application and its preferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // runBlocking makes sure the stores are empty before the test body starts. Saving empty
        // lists overwrites whatever an earlier test in the same JVM left behind.
        runBlocking {
            app.secureOwnerKeysDataStore.edit { it.clear() }
            ContactsRepository(app).save(emptyList())
            OwnerKeysRepository(app).save(emptyList())
        }
    }

    @After
    fun closeApp() {
        // Null when the test never called start. scenario holds only the latest launch, so a test
        // that starts twice closes the first scenario itself, as PersistenceTest does.
        scenario?.close()
    }

    fun start(): ActivityScenario<MainActivity> {
        // A device in touch mode, as when the user taps the launcher: nothing is focused at start.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // The launcher intent resolves through the manifest. The !! fails the test at once if the
        // package has no launcher entry.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return ActivityScenario.launch<MainActivity>(intent).also {
            scenario = it
            // Blocks until the first load clears isLoading, so callers can read lists and click
            // right away.
            compose.waitUntil { !viewModel().uiState.value.isLoading }
        }
    }

    fun viewModel(): MainViewModel {
        lateinit var viewModel: MainViewModel
        // ViewModelProvider on the activity returns the same instance the screens use. onActivity
        // runs the block before returning, so viewModel is set; start must have been called first,
        // or scenario!! throws.
        scenario!!.onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
        return viewModel
    }
}
