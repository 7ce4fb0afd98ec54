package net.dallenor.app

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launchShowsMainScreenWithSavedServer() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("json", Settings(lastHost = "mud.example", lastPort = 4000).toJson()).commit()
        SettingsStore.init(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("DalleNor").assertIsDisplayed()
            compose.onNodeWithText("Connect").assertIsDisplayed()
            compose.onNodeWithText("Command").assertIsDisplayed()
            compose.onNodeWithText("mud.example").assertIsDisplayed()
            compose.onNodeWithText("4000").assertIsDisplayed()
        }
    }
}
