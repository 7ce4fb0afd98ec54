/*
 * Plain JUnit tests of TelnetConnection against a loopback ServerSocket on a free port, with each
 * test playing the server by writing and reading exact bytes. The listener turns every callback
 * into a tagged string on a blocking queue, which eventsUntil reads with a five-second limit per
 * event. open sets the listener after connect but before startReading, so no event is lost.
 */
package net.dallenor.app

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test

/** The telnet rules, against a server socket that sends and reads exact bytes. */
class TelnetConnectionTest {
    private val events = LinkedBlockingQueue<String>()
    private val server = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())

    private fun open(latin1: Boolean, tellServerScreenReader: Boolean = true) =
        TelnetConnection(latin1, 80, tellServerScreenReader).apply {
            connect("127.0.0.1", server.localPort, 1000)
            listener = object : TelnetConnection.Listener {
                override fun onText(text: String, screenData: String) { events.add("text:$text") }
                override fun onPromptEnded() { events.add("prompt") }
                override fun onEchoChanged(on: Boolean) { events.add("echo:$on") }
                override fun onClosed(reason: String) { events.add("closed:$reason") }
            }
            startReading()
        }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** The events until one that starts with [last]. */
    private fun eventsUntil(last: String): List<String> {
        val seen = ArrayList<String>()
        while (seen.lastOrNull()?.startsWith(last) != true) seen.add(events.poll(5, TimeUnit.SECONDS) ?: error("got $seen"))
        return seen
    }

    @Test fun textIsCleanedAndDosBytesSwitchToCodePage437() {
        val connection = open(latin1 = false)
        server.accept().use { peer ->
            val out = peer.getOutputStream()
            // Colour codes are stripped, CR LF and a bare CR both end a line, CR NUL counts as a
            // bare CR, the tab stays and the bell goes; the trailing 0xC3 is the first byte of a
            // UTF-8 é.
            out.write("a\u001b[1;31mred\u001b[0m\r\nb\rc\r\u0000d\ttab\u0007".toByteArray() + bytes(0xC3))
            out.flush(); Thread.sleep(100)
            // The second half of an é that came in two reads.
            out.write(bytes(0xA9, 255, 249, 0xC4, 0xC4, 0x82))
            out.flush()
            val text = eventsUntil("prompt").filter { it.startsWith("text:") }.joinToString("") { it.removePrefix("text:") }
            assertEquals("ared\nb\nc\nd\ttabé", text)
            assertEquals(listOf("text:──é"), eventsUntil("text:"))
        }
        assertEquals("closed:The server closed the connection.", eventsUntil("closed").last())
        connection.close()
    }

    @Test fun optionsAreAnsweredOnceAndSendsAreEscaped() {
        val connection = open(latin1 = true, tellServerScreenReader = false)
        server.accept().use { peer ->
            val out = peer.getOutputStream()
            val ttypeSend = bytes(255, 250, 24, 1, 255, 240)
            // ECHO is offered twice and TTYPE SEND asked three times; the expected reply accepts
            // ECHO once, sends a 0 80 by 0 40 NAWS size, refuses option 99, and walks the terminal
            // types DALLENOR, ANSI and MTTS 1.
            out.write(bytes(255, 251, 1, 255, 251, 1, 255, 253, 31, 255, 253, 99) + ttypeSend + ttypeSend + ttypeSend +
                bytes(255, 252, 1) + "x".toByteArray() + bytes(255, 255))
            out.flush()
            assertEquals(listOf("echo:true", "echo:false", "text:xÿ"), eventsUntil("text:"))
            // In latin1, ÿ is byte 255, so sendLine is expected to double it and add CR LF; CR NUL
            // from sendText is expected to arrive as the two bytes 13 0.
            connection.sendLine("ÿ")
            connection.sendText("\r\u0000")
            val expected = bytes(255, 253, 1, 255, 251, 31, 255, 250, 31, 0, 80, 0, 40, 255, 240, 255, 252, 99) +
                "\u00ff\u00fa\u0018\u0000DALLENOR\u00ff\u00f0\u00ff\u00fa\u0018\u0000ANSI\u00ff\u00f0".toByteArray(Charsets.ISO_8859_1) +
                "\u00ff\u00fa\u0018\u0000MTTS 1\u00ff\u00f0".toByteArray(Charsets.ISO_8859_1) +
                bytes(255, 254, 1, 255, 255, 13, 10, 13, 0)
            val got = ByteArray(expected.size)
            java.io.DataInputStream(peer.getInputStream()).readFully(got)
            assertEquals(expected.toList(), got.toList())
            connection.close()
        }
        server.close()
        Thread.sleep(100)
        // A close made from this side is expected to leave no closed event behind.
        assertEquals(null, events.poll())
    }
}
