/*
 * Hosts the Compose UI and ties the activity's lifecycle to Session, Speaker and
 * ConnectionService. onCreate sets the App content, passes the launch intent to connectFrom, and
 * asks for notification permission on API 33 and later. onNewIntent sends later intents through
 * the same path. onStart and onStop give Speaker the window view only while it is visible. App
 * keeps the current screen in saveable state, and every subscreen returns to Main through the same
 * back callback.
 */
package net.dallenor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import java.lang.ref.WeakReference

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Exit from the UI goes through exitApp, so Compose never handles disconnecting
            // itself.
            App(onExit = { exitApp() })
        }
        connectFrom(intent)

        // Ask for the notification permission on Android 13 and later if it
        // has not been granted yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 1 is passed, but no permission result is handled in this class.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    /**
     * Runs when the activity is already on top, for example after a tap on the notification's
     * SINGLE_TOP intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        connectFrom(intent)
    }

    override fun onStart() {
        super.onStart()
        // Hand the speaker this window's view while the activity is visible.
        Speaker.screen = WeakReference(window.decorView)
    }

    override fun onStop() {
        // Cleared before super.onStop, so Speaker never holds a view that is no longer visible.
        Speaker.screen = null
        super.onStop()
    }

    // Currently does nothing with the intent.
    fun connectFrom(intent: Intent?) {}

    /**
     * What "Exit" means to a user: the app goes away and we disconnect.
     */
    fun exitApp() {
        // Disconnect comes first, then the service and its notification stop, and
        // finishAndRemoveTask also removes the task from recents.
        Session.disconnect()
        ConnectionService.stop(this)
        finishAndRemoveTask()
    }
}

@Composable
fun App(onExit: () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
    ) {
        Surface {
            // rememberSaveable keeps the chosen screen across configuration changes such as
            // rotation; it starts on Main.
            var screen by rememberSaveable { mutableStateOf(Screen.Main) }
            // One shared lambda, so every subscreen's back returns to Main.
            val back: () -> Unit = { screen = Screen.Main }
            when (screen) {
                Screen.Main -> MainScreen(
                    openSettings = { screen = Screen.Settings },
                    openWhatsNew = { screen = Screen.WhatsNew },
                    openManual = { screen = Screen.Manual },
                    openAbout = { screen = Screen.About },
                    exit = onExit,
                )
                Screen.Settings -> SettingsScreen(onBack = back)
                Screen.WhatsNew -> TextFileScreen("What's New", "WHATS_NEW.txt", onBack = back)
                Screen.Manual -> TextFileScreen("Manual", "MANUAL.txt", onBack = back)
                Screen.About -> AboutScreen(onBack = back)
            }
        }
    }
}
