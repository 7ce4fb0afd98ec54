/*
 * Robolectric tests that drive Session, Speaker and SettingsStore directly, with no screen,
 * against the StandIn MUD on loopback. What is said is read from Robolectric's shadow of the
 * TextToSpeech that Speaker holds, through StandIn.voice and spokenFrom. Work posted to the main
 * looper runs when a helper idles it, so the tests wait through waitUntil or settle.
 * StandIn.connect replaces the settings with a fresh Settings, so a test that connects starts from
 * the defaults.
 */
package net.dallenor.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.accessibility.AccessibilityManager
import androidx.test.core.app.ApplicationProvider
import net.dallenor.app.StandIn.historyText
import net.dallenor.app.StandIn.send
import net.dallenor.app.StandIn.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Speech, reading back, the history and the notification, through Session with the stand-in MUD. */
@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    @After fun tearDown() = Session.disconnect()

    @Test fun newTextIsSpokenOnceWithoutBlankOrDividerLines() {
        val spoken = StandIn.spokenFrom()
        StandIn.connect(StandIn.mud)
        StandIn.login("cat")
        send("look")
        waitUntil("look") { spoken().any { it.startsWith("A plain room") } }
        // settle lets delayed speech run first, so a second utterance of the room would break the
        // count of one.
        StandIn.settle()
        assertEquals(1, spoken().count { it.startsWith("A plain room\nHere: cat.") })
        // The MUD draws its rule as 20 box characters when its charset can encode them, as UTF-8
        // does; the history keeps that line, but no utterance may hold it or a blank line.
        assertTrue(historyText().contains("A plain room\n" + "─".repeat(20) + "\nHere: cat."))
        assertFalse(spoken().any { "─" in it || it.lines().any(String::isBlank) })
        SettingsStore.change { it.copy(skipDividers = false) }
        send("look")
        waitUntil("divider spoken") { spoken().last().startsWith("A plain room\n" + "─".repeat(20)) }
    }

    @Test fun interruptingAndStoppingFollowTheSettings() {
        val voice = StandIn.voice()
        StandIn.connect(StandIn.mud)
        waitUntil("name prompt") { voice.lastSpokenText.endsWith("What is your name?") }
        // With the connect defaults, new text queues behind current speech and sending a command
        // stops it; after the change, the password prompt flushes the queue and sending pw leaves
        // speech alone.
        assertEquals(TextToSpeech.QUEUE_ADD, voice.queueMode)
        send("eve")
        assertTrue(voice.isStopped)
        SettingsStore.change { it.copy(interruptOnNewText = true, stopSpeechOnSend = false) }
        waitUntil("password prompt") { voice.lastSpokenText == "Password:" }
        assertEquals(TextToSpeech.QUEUE_FLUSH, voice.queueMode)
        send("pw")
        assertFalse(voice.isStopped)
    }

    @Test fun aVoiceThatFailsToStartIsStartedAgain() {
        val failed = StandIn.voice()
        // An ERROR on the first engine's listener leaves Speaker with a failed engine, so the next
        // say is expected to build another one, which StandIn.voice finds in the tts field and
        // starts.
        failed.onInitListener.onInit(TextToSpeech.ERROR)
        Speaker.say("Hello.", interrupt = false)
        val voice = StandIn.voice()
        assertNotSame(failed, voice)
        assertEquals("Hello.", voice.lastSpokenText)
    }

    @Test fun talkBackGetsAnnouncementsWhenChosenOrTouchExploring() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val accessibility = shadowOf(app.getSystemService(AccessibilityManager::class.java))
        accessibility.setEnabled(true)
        val spoken = StandIn.spokenFrom()
        Speaker.say("by voice", interrupt = false)
        // Only the line said with touch exploration off and TalkBack not chosen reaches the phone
        // voice; the other two go out as announcements, whose text is a list and so prints in
        // brackets.
        accessibility.setTouchExplorationEnabled(true)
        Speaker.say("automatic", interrupt = false)
        SettingsStore.change { it.copy(speakWith = "TalkBack") }
        accessibility.setTouchExplorationEnabled(false)
        Speaker.say("chosen", interrupt = false)
        assertEquals(listOf("by voice"), spoken())
        assertEquals(listOf("[automatic]", "[chosen]"), accessibility.sentAccessibilityEvents.map { it.text.toString() })
    }

    @Test fun readingBackStepsThroughLinesAndCommands() {
        val spoken = StandIn.spokenFrom()
        StandIn.connect(StandIn.mud)
        StandIn.login("dee")
        send("say one")
        waitUntil("answer") { historyText().endsWith("You say, \"one\"\n>") }
        Session.readRecentLine(2)
        assertEquals("You say, \"one\"", spoken().last())
        Session.readEarlier()
        assertEquals("> say one", spoken().last())
        Session.readNewest()
        assertEquals(">", spoken().last().trim())
        repeat(101) { Session.readEarlier() }
        assertEquals("No earlier lines.", spoken().last())
        Session.stepCommandHistory(1)
        assertEquals("Blank", spoken().last())
        Session.stepCommandHistory(-1)
        assertEquals("say one", spoken().last())
    }

    @Test fun speechOffDropsWhatIsQueued() {
        val spoken = StandIn.spokenFrom()
        StandIn.connect(StandIn.mud)
        StandIn.login("fay")
        // A second raw socket logs zed in with a name, a password and a say, answering none of the
        // MUD's telnet requests, and the MUD passes zed's say on to fay's connection.
        java.net.Socket("127.0.0.1", StandIn.mud).use { other ->
            other.getOutputStream().write("zed\r\npw\r\nsay hi\r\n".toByteArray())
            // Only what is due now runs, so the line waits for its short pause, and speech goes off first.
            val end = System.currentTimeMillis() + 10_000
            while (!historyText().contains("zed says, \"hi\"") && System.currentTimeMillis() < end) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Speech goes off while zed's line still waits for its pause, and settle then runs the
            // timers due within a second, so the line has to be dropped, not just delayed.
            Session.toggleSpeech()
            StandIn.settle()
            assertEquals("Not speaking new text.", spoken().last())
            Session.toggleSpeech()
            assertEquals("Speaking new text.", spoken().last())
            assertFalse(spoken().any { "zed" in it })
            // With no GA after it, the unfinished prompt line is spoken after a pause.
            other.getOutputStream().write("say again\r\n".toByteArray())
            waitUntil("pause") { spoken().last().startsWith("zed says, \"again\"") }
            waitUntil("prompt") { spoken().last() == ">" }
        }
    }

    @Test fun historyIsTidiedAndContinuedLinesStayWhole() {
        val start = Session.history.size
        // These appends are expected to give "new  line", one empty line and "next": the line
        // split over two appends is joined, trailing spaces and tabs go, the double space inside
        // stays, and three blank lines, one of them only a space, become one.
        Session.appendHistory("new  ")
        Session.appendHistory("line \t\n\n\n \n")
        Session.appendHistory("next\n")
        assertEquals(listOf("new  line", "", "next"), Session.history.drop(start).map { it.text })
    }

    @Test fun notificationNamesTheServerAndDisconnects() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        StandIn.connect(StandIn.mud)
        // Robolectric records the start without running the service, so the test builds
        // ConnectionService from the recorded intent and runs its start itself.
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(ConnectionService::class.java, started).create().startCommand(0, 1).get()
        val note = shadowOf(service).lastForegroundNotification
        assertEquals("Connected to 127.0.0.1 port ${StandIn.mud}", note.extras.getString("android.title"))
        assertEquals(MainActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component?.className)
        assertEquals("Disconnect", note.actions[0].title)
        val disconnect: Intent = shadowOf(note.actions[0].actionIntent).savedIntent
        service.onStartCommand(disconnect, 0, 2)
        assertFalse(Session.isConnected())
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
