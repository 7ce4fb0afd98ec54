/*
 * Robolectric tests that bring MainActivity up through ActivityScenario and drive its Compose
 * screens by visible text and content descriptions. The compose rule launches nothing itself; it
 * finds the hierarchy of whatever activity each launch started, and each launch runs inside use,
 * so the scenario closes when its block ends. menu opens the More options overflow and picks an
 * entry, and back goes through the activity's back dispatcher. tearDown disconnects Session, which
 * is reached statically and so outlives a single test.
 */
package net.dallenor.app

import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.dallenor.app.StandIn.historyText
import net.dallenor.app.StandIn.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** MainActivity as the manifest starts it, driven through its screens. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @After fun tearDown() = Session.disconnect()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun text(text: String) = compose.onNodeWithText(text)

    private fun menu(label: String) {
        compose.onNodeWithContentDescription("More options").performClick()
        text(label).performClick()
    }

    private fun back(scenario: ActivityScenario<MainActivity>) =
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun launchShowsMainScreenWithSavedServer() {
        // The saved server goes straight into the settings preferences as JSON under json, and
        // commit writes it before SettingsStore.init reads it, so the launch should fill the host
        // and port fields with mud.example and 4000.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("json", Settings(lastHost = "mud.example", lastPort = 4000).toJson()).commit()
        SettingsStore.init(app)
        launch().use {
            for (shown in listOf("DalleNor", "Connect", "Command", "mud.example", "4000")) text(shown).assertIsDisplayed()
        }
    }

    @Test fun menuOpensEachScreenAndBackReturnsToMain() {
        // mapOf keeps insertion order, so the screens open in the order listed, and after each one
        // back must return to the main screen, checked by its Connect button.
        val shows = mapOf(
            "Settings" to listOf("Speech", "Connection", "Output history", "Behavior"),
            "What's New" to listOf("Version 0.1", "The first version: connect to MUDs and BBSes with telnet, and hear new text once."),
            "Manual" to listOf("Connecting", "While you are connected, a notification names the server. Its Disconnect button works without opening DalleNor."),
            "About" to listOf("DalleNor version 0.1", "Speaking with: the phone's voice."),
        )
        launch().use { scenario ->
            for ((label, texts) in shows) {
                menu(label)
                for (shown in texts) text(shown).assertIsDisplayed()
                // A text file's first line is its title; short lines under it are headings.
                if (label in listOf("What's New", "Manual")) compose.onNode(hasText(texts[0]) and isHeading()).assertExists()
                back(scenario)
                text("Connect").assertIsDisplayed()
            }
        }
    }

    @Test fun settingsAreSavedAndHelpCanBeHidden() {
        launch().use { scenario ->
            menu("Settings")
            text("Connection").performClick()
            text("Each key as you press it").performClick()
            // Initializing the store again before reading value checks the choice as the store
            // loads it, not only as the screen holds it.
            SettingsStore.init(app)
            assertEquals("Key", SettingsStore.value.typingMode)
            back(scenario)
            // Back on the list of groups, focus returns to the group just left.
            compose.mainClock.advanceTimeBy(1000)
            text("Connection").assertIsFocused()
            text("Behavior").performClick()
            val help = "Exit in More options asks first while you are connected. The question starts on Yes."
            text(help).assertIsDisplayed()
            // Turning the help switch off is expected to remove both the item's help line and the
            // group's opening line from the tree, hence assertDoesNotExist rather than a
            // visibility check.
            text("Show help text in settings").performClick()
            text(help).assertDoesNotExist()
            text("These settings control how DalleNor behaves.").assertDoesNotExist()
        }
    }

    @Test fun speechAndHistorySettingsTakeEffect() {
        val spoken = StandIn.spokenFrom()
        // 1,600 lines is more than the 1,000 picked below, so the trim shows as a history of
        // exactly 1000 entries.
        repeat(1600) { Session.appendHistory("line $it\n") }
        launch().use { scenario ->
            menu("Settings")
            text("Speech").performClick()
            text("Phone voice").performClick()
            assertEquals("This is how I will sound.", spoken().last())
            text("Fast").performScrollTo().performClick()
            // Speaker's private tts is read by reflection; Android's TextToSpeech keeps the rate
            // given to setSpeechRate in its mParams bundle under rate, in hundredths, so 150 means
            // a rate of 1.5.
            val engine = ReflectionHelpers.getField<Any>(Speaker, "tts")
            assertEquals(150, ReflectionHelpers.getField<android.os.Bundle>(engine, "mParams").getInt("rate"))
            back(scenario)
            text("Output history").performClick()
            text("1,000").performClick()
            assertEquals(1000, Session.history.size)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun connectsFromTheFieldsAndExplainsBadOnes() {
        val spoken = StandIn.spokenFrom()
        launch().use {
            text("Connect").performClick()
            assertEquals("Type a host name first.", spoken().last())
            text("or type a server name").performTextReplacement("127.0.0.1")
            // The port field is found by its current text, 23 at first; 0 is outside 1 to 65535,
            // so Connect speaks the allowed range instead of connecting.
            text("23").performTextReplacement("0")
            text("Connect").performClick()
            assertEquals("Type a port number from 1 to 65535.", spoken().last())
            text("0").performTextReplacement("${StandIn.mud}")
            text("Connect").performClick()
            waitUntil("connect") { Session.isConnected() }
            text("Connected to 127.0.0.1 port ${StandIn.mud}.").assertIsDisplayed()
            StandIn.login("gus")
            Session.setCommand("say hi")
            compose.onNodeWithText("Command").performKeyInput { pressKey(Key.Enter) }
            waitUntil("answer") { historyText().endsWith("You say, \"hi\"\n>") }
            compose.onNodeWithText("Command").performKeyInput {
                // History now ends with the say line and then >, so Alt+2 is expected to speak the
                // second line from the end; Up then steps back to the last command, and two F12
                // presses turn spoken output off and on again.
                withKeyDown(Key.AltLeft) { pressKey(Key.Two) }
                assertEquals("You say, \"hi\"", spoken().last())
                pressKey(Key.DirectionUp)
                assertEquals("say hi", spoken().last())
                pressKey(Key.F12)
                assertEquals("Not speaking new text.", spoken().last())
                pressKey(Key.F12)
                assertEquals("Speaking new text.", spoken().last())
            }
            text("Disconnect").performClick()
            assertFalse(Session.isConnected())
        }
    }

    @Test fun exitAsksWhileConnectedAndServerCloseAsksToo() {
        launch().use { scenario ->
            StandIn.connect(StandIn.mud)
            compose.waitForIdle()
            menu("Exit")
            text("You are connected to 127.0.0.1 port ${StandIn.mud}. Disconnect and exit DalleNor?").assertIsDisplayed()
            text("No").performClick()
            StandIn.login("hal")
            // After No the activity stays open; hal logs in, and quit makes the MUD close the
            // socket, which Session reports through closedByServer, so the screen asks again in
            // other words.
            StandIn.send("quit")
            waitUntil("server close") { Session.closedByServer != null }
            text("The server closed the connection. Exit DalleNor?").assertIsDisplayed()
            text("Yes").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        launch().use { scenario ->
            StandIn.connect(StandIn.mud) { it.copy(confirmDisconnect = false) }
            menu("Exit")
            assertFalse(Session.isConnected())
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
