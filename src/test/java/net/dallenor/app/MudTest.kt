/*
 * Drives Session against the server at StandIn.mud under Robolectric: connecting, prompts,
 * password entry, command history, the two ways a connection ends, failed connects and character
 * sets. Each test connects through StandIn, often logs in with StandIn.login, then sends commands
 * and polls with waitUntil, since replies arrive on the reader thread. tearDown disconnects the
 * shared Session so no connection leaks into the next test.
 */
package net.dallenor.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import net.dallenor.app.StandIn.historyText
import net.dallenor.app.StandIn.send
import net.dallenor.app.StandIn.waitUntil

/** Connecting, reading and typing through Session with the stand-in MUD. */
@RunWith(RobolectricTestRunner::class)
class MudTest {
    @After fun tearDown() = Session.disconnect()

    @Test fun connectsReadsPromptAndSendsCommands() {
        val spoken = StandIn.spokenFrom()
        StandIn.connect(StandIn.mud)
        // joinToString lets the prompt count whichever spoken message it came in.
        waitUntil("first prompt") { "What is your name?" in spoken().joinToString() }
        assertTrue(historyText().contains("Connected to 127.0.0.1 port ${StandIn.mud}.\nWelcome to the stand-in MUD."))
        assertEquals("Welcome to the stand-in MUD.\nWhat is your name?", spoken().last())
        send("bob")
        waitUntil("password prompt") { Session.passwordMode }
        // Earlier commands never replace a hidden entry.
        Session.stepCommandHistory(-1)
        waitUntil("refusal") { spoken().last() == "No earlier commands." }
        send("secret")
        waitUntil("welcome") { historyText().contains("Welcome, bob.") }
        assertFalse(Session.passwordMode)
        assertFalse(historyText().contains("secret"))
        send("say hello there")
        waitUntil("answer") { historyText().contains("You say, \"hello there\"") }
        Session.stepCommandHistory(-1)
        // Stepping back twice gives "say hello there" and then "bob": "secret", typed while
        // passwordMode was on, is not in the command history.
        assertEquals("say hello there", Session.command.text)
        Session.stepCommandHistory(-1)
        assertEquals("bob", Session.command.text)
        // Escape sequences never reach the history, since TelnetConnection hands over cleaned
        // text.
        assertFalse(historyText().contains("\u001b"))
    }

    /**
     * Disconnecting from this side writes "Disconnected." and clears connectedTo. A "quit" makes
     * the server close, and closedByServer then holds the message readLoop gives when a read
     * reaches end of stream.
     */
    @Test fun disconnectAndServerQuitEndTheConnection() {
        StandIn.connect(StandIn.mud)
        StandIn.login()
        Session.disconnect()
        assertTrue(historyText().endsWith("Disconnected."))
        assertEquals(null, Session.connectedTo)
        StandIn.connect(StandIn.mud)
        StandIn.login()
        send("quit")
        waitUntil("server close") { Session.closedByServer != null }
        assertEquals("The server closed the connection.", Session.closedByServer)
        assertFalse(Session.isConnected())
    }

    @Test fun failedConnectionsAreSpoken() {
        val spoken = StandIn.spokenFrom()
        Session.connect("no.such.host", 23)
        waitUntil("unknown host") { !Session.connecting }
        assertEquals("Could not connect to no.such.host. The host name was not found.", spoken().last())
        // Port 0 binds a free port and use closes it at once, so nothing listens there and the
        // connect is refused.
        val refused = java.net.ServerSocket(0).use { it.localPort }
        Session.connect("127.0.0.1", refused)
        waitUntil("refused") { !Session.connecting }
        assertTrue(spoken().last().startsWith("Could not connect to 127.0.0.1. Connection refused"))
        assertFalse(Session.isConnected())
    }

    /**
     * With Latin-1 chosen and no screen-reader flag, MTTS is 1 (ANSI only), and NAWS reports width
     * 80 with the 40 rows of ROWS.
     */
    @Test fun serverLearnsTerminalTypeWidthAndLatin1() {
        StandIn.connect(StandIn.mud) { it.copy(characterSet = "Latin-1", screenWidth = 80, tellServerScreenReader = false) }
        StandIn.login()
        send("client")
        waitUntil("client report") { historyText().contains("Terminal types: DALLENOR, ANSI, MTTS 1. Window: 80 x 40.") }
        send("charset latin1")
        send("say café")
        waitUntil("Latin-1 answer") { historyText().contains("You say, \"café\"") }
    }

    /**
     * Default settings give MTTS 69 (1 ANSI, 4 UTF-8, 64 screen reader) and a width of 120. Once
     * the server sends code page 437, the box-drawing bytes fail as UTF-8, decode switches to
     * IBM437, and later text is read that way.
     */
    @Test fun utf8ServerThatSendsCodePage437IsReadAsDos() {
        StandIn.connect(StandIn.mud)
        StandIn.login()
        send("client")
        waitUntil("client report") { historyText().contains("Terminal types: DALLENOR, ANSI, MTTS 69. Window: 120 x 40.") }
        send("charset cp437")
        send("look")
        waitUntil("divider") { historyText().contains("─".repeat(20)) }
        send("say café")
        waitUntil("answer") { historyText().contains("You say, \"café\"") }
    }
}
