/*
 * Drives Session against the server at StandIn.bbs under Robolectric and checks keystroke mode,
 * password masking and which screen rows are spoken. Each test takes its spoken log from
 * StandIn.spokenFrom before connecting, types by replacing the command field, and polls with
 * waitUntil, since server output arrives on the reader thread. Session is a single shared object,
 * so tearDown disconnects it after every test.
 */
package net.dallenor.app

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import net.dallenor.app.StandIn.historyText
import net.dallenor.app.StandIn.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Keystroke and screen mode through Session with the stand-in BBS. */
@RunWith(RobolectricTestRunner::class)
class BbsTest {
    @After fun tearDown() = Session.disconnect()

    /**
     * Sets the whole field at once with the cursor at its end, so typing "bo" after "bob" is a
     * field that lost one character, which the first test expects to reach the server as a
     * backspace.
     */
    private fun type(text: String) = Session.commandChanged(TextFieldValue(text, TextRange(text.length)))

    /**
     * The history split into lines; last() is the bottom row that the server echoed into.
     */
    private fun rows() = historyText().lines()

    /**
     * The server's echo of each key shows in the history but is never spoken. After the password
     * prompt the echo comes back as stars, which are kept out of speech too.
     */
    @Test fun echoAtTheStartSendsEachKeyAndHidesItsEcho() {
        val spoken = StandIn.spokenFrom()
        StandIn.connect(StandIn.bbs)
        waitUntil("login screen") { "Stand-in BBS\nName:" in spoken() }
        assertTrue(Session.keystrokeMode)
        assertTrue("Each key is sent as you press it." in spoken())
        type("bob")
        waitUntil("echo") { rows().last() == "bob" }
        type("bo")
        waitUntil("backspace") { rows().last() == "bo" }
        assertFalse("bob" in spoken())
        Session.send()
        waitUntil("password prompt") { spoken().last() == "Password:" }
        assertTrue(Session.passwordMode)
        type("pw")
        waitUntil("stars") { rows().last() == "**" }
        Session.send()
        waitUntil("menu") { spoken().last() == "Main menu for bo\nC  Count up: 0\nQ  Quit\nLast key: none" }
        assertFalse("**" in spoken())
    }

    /**
     * Pressing "c" changes two menu rows, and both are expected together as one spoken message.
     * Enter and a backspace on an empty field are sent as keys as well.
     */
    @Test fun screenRowsThatChangeAreReadTogether() {
        val spoken = StandIn.spokenFrom()
        StandIn.connect(StandIn.bbs)
        waitUntil("login screen") { historyText().endsWith("Name:") }
        type("ann"); Session.send()
        waitUntil("password prompt") { Session.passwordMode }
        type("pw"); Session.send()
        waitUntil("menu") { historyText().endsWith("Last key: none") }
        type("c")
        waitUntil("count") { spoken().last() == "C  Count up: 1\nLast key: c" }
        assertEquals("c", rows().last())
        Session.send()
        waitUntil("enter") { spoken().last() == "Last key: Enter" }
        assertTrue(Session.backspaceOnEmpty())
        waitUntil("backspace") { spoken().last() == "Last key: Backspace" }
    }

    /**
     * A "Key" typing mode puts even a MUD connection into keystroke mode at once, while "Line"
     * stays out of it after the BBS turns echo on for the password.
     */
    @Test fun keyModeStartsInKeystrokesAndLineModeNeverSwitches() {
        StandIn.connect(StandIn.mud) { it.copy(typingMode = "Key") }
        assertTrue(Session.keystrokeMode)
        Session.disconnect()
        StandIn.connect(StandIn.bbs) { it.copy(typingMode = "Line") }
        waitUntil("echo turned on") { Session.passwordMode }
        assertFalse(Session.keystrokeMode)
    }
}
