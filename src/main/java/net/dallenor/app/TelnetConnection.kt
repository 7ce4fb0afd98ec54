/*
 * One telnet connection (RFC 854 and the option RFCs). connect opens the socket on the caller's
 * thread; startReading reads on a thread of its own and hands the listener text, prompt ends,
 * echo changes and the close. Sends are written in order on a writer thread, since Android
 * forbids network I/O on the main thread. Options are refused but for ECHO, SGA and EOR from the
 * server and TTYPE (with the MUD Terminal Type Standard), NAWS and SGA from this side.
 */
package net.dallenor.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.Executors

class TelnetConnection(
    latin1: Boolean,
    private val screenWidth: Int,
    private val tellServerScreenReader: Boolean,
) {
    interface Listener {
        /** [text] has escape sequences and control characters taken out and CR LF as "\n";
         *  [screenData] keeps them, for the virtual screen. */
        fun onText(text: String, screenData: String)
        fun onPromptEnded()
        fun onEchoChanged(on: Boolean)
        fun onClosed(reason: String)
    }

    @Volatile var listener: Listener? = null

    private val socket = Socket()
    private lateinit var output: OutputStream
    private val writer = Executors.newSingleThreadExecutor()
    @Volatile private var closed = false

    /** Latin-1 as chosen, else UTF-8 until the server is seen to send code page 437. */
    @Volatile private var charset: Charset = if (latin1) Charsets.ISO_8859_1 else Charsets.UTF_8
    private val utf8 = Charsets.UTF_8.newDecoder()
    /** The start of a UTF-8 sequence that the next read finishes. */
    private var carry = ByteArray(0)
    /** MTTS bits: ANSI, UTF-8 unless Latin-1, screen reader when told. */
    private val mtts = 1 + (if (latin1) 0 else 4) + (if (tellServerScreenReader) 64 else 0)
    private var ttypeSent = 0

    /** Options in force on the server's side and on ours. */
    private val remoteOn = HashSet<Int>()
    private val localOn = HashSet<Int>()

    private enum class State { DATA, IAC, OPTION, SB, SB_IAC }
    private var state = State.DATA
    private var command = 0
    private val data = ByteArrayOutputStream()
    private val sub = ByteArrayOutputStream()

    /** Escape-sequence stripping for [Listener.onText], kept across reads. */
    private var escape = 0
    private var lastWasCr = false

    fun connect(host: String, port: Int, timeoutMs: Int) {
        socket.connect(InetSocketAddress(host, port), timeoutMs)
        output = socket.getOutputStream()
    }

    fun startReading() {
        Thread({ readLoop() }, "telnet-reader").apply { isDaemon = true }.start()
    }

    private fun readLoop() {
        val reason = try {
            val input = socket.getInputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                for (i in 0 until n) byte(buffer[i].toInt() and 0xFF)
                flush()
            }
            "The server closed the connection."
        } catch (e: IOException) {
            "The connection was lost."
        }
        if (!closed) {
            closed = true
            runCatching { socket.close() }
            writer.shutdown()
            listener?.onClosed(reason)
        }
    }

    fun sendLine(s: String) = write(escaped(s.toByteArray(charset)) + byteArrayOf(13, 10))

    fun sendText(s: String) = write(escaped(s.toByteArray(charset)))

    /** Shuts the socket and the threads; the listener hears nothing more. */
    fun close() {
        closed = true
        runCatching { socket.close() }
        writer.shutdownNow()
    }

    private fun write(bytes: ByteArray) {
        if (closed) return
        // A failed write shows up as a failed read, which reports the close.
        runCatching { writer.execute { runCatching { output.write(bytes); output.flush() } } }
    }

    private fun escaped(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(bytes.size)
        for (b in bytes) { out.write(b.toInt()); if (b == IAC.toByte()) out.write(IAC) }
        return out.toByteArray()
    }

    private fun byte(b: Int) {
        when (state) {
            State.DATA -> if (b == IAC) state = State.IAC else data.write(b)
            State.IAC -> {
                state = State.DATA
                // The text before a command is handed on first, so the two stay in order.
                if (b != IAC) flush()
                when (b) {
                    IAC -> data.write(IAC)
                    WILL, WONT, DO, DONT -> { command = b; state = State.OPTION }
                    SB -> { sub.reset(); state = State.SB }
                    GA, EOR_MARK -> listener?.onPromptEnded()
                }
            }
            State.OPTION -> { state = State.DATA; negotiate(command, b) }
            State.SB -> if (b == IAC) state = State.SB_IAC else sub.write(b)
            State.SB_IAC -> when (b) {
                SE -> { state = State.DATA; subnegotiation(sub.toByteArray()) }
                else -> { sub.write(b); state = State.SB }
            }
        }
    }

    /** Answers only changes, so neither side loops (RFC 854). */
    private fun negotiate(command: Int, option: Int) {
        when (command) {
            WILL -> if (option !in SERVER_OPTIONS) send(DONT, option) else if (remoteOn.add(option)) {
                send(DO, option)
                if (option == ECHO) listener?.onEchoChanged(true)
            }
            WONT -> if (remoteOn.remove(option)) {
                send(DONT, option)
                if (option == ECHO) listener?.onEchoChanged(false)
            }
            DO -> if (option !in CLIENT_OPTIONS) send(WONT, option) else if (localOn.add(option)) {
                send(WILL, option)
                if (option == NAWS) write(subnegotiate(NAWS, screenWidth shr 8, screenWidth and 255, 0, ROWS))
            }
            DONT -> if (localOn.remove(option)) send(WONT, option)
        }
    }

    private fun send(command: Int, option: Int) = write(byteArrayOf(IAC.toByte(), command.toByte(), option.toByte()))

    private fun subnegotiate(option: Int, vararg payload: Int): ByteArray =
        byteArrayOf(IAC.toByte(), SB.toByte(), option.toByte()) +
            escaped(ByteArray(payload.size) { payload[it].toByte() }) + byteArrayOf(IAC.toByte(), SE.toByte())

    /** TTYPE SEND gets the client name, then the terminal type, then "MTTS n" from then on. */
    private fun subnegotiation(bytes: ByteArray) {
        if (bytes.size < 2 || bytes[0].toInt() != TTYPE || bytes[1].toInt() != 1) return
        val name = when (ttypeSent++) { 0 -> "DALLENOR"; 1 -> "ANSI"; else -> "MTTS $mtts" }
        write(subnegotiate(TTYPE, 0, *name.map { it.code }.toIntArray()))
    }

    /** Hands the data read so far to the listener. */
    private fun flush() {
        if (data.size() == 0) return
        val screenData = decode(data.toByteArray())
        data.reset()
        val text = StringBuilder(screenData.length)
        for (c in screenData) clean(c, text)
        if (screenData.isNotEmpty()) listener?.onText(text.toString(), screenData)
    }

    private fun decode(bytes: ByteArray): String {
        if (charset != Charsets.UTF_8) return String(bytes, charset)
        val input = ByteBuffer.wrap(carry + bytes)
        val out = CharBuffer.allocate(input.remaining())
        while (true) {
            val result = utf8.decode(input, out, false)
            if (!result.isError) break
            val bad = input.get(input.position()).toInt() and 0xFF
            // C1 controls, which no text uses, and the box-drawing range: what a DOS BBS sends.
            if (bad in 0x80..0x9F || bad in 0xB0..0xDF) {
                charset = Charset.forName("IBM437")
                val rest = ByteArray(input.remaining()).also { input.get(it) }
                out.put(String(rest, charset))
                break
            }
            repeat(result.length()) { input.get() }
            out.put('\uFFFD')
        }
        // What is left is a sequence that the next read finishes.
        carry = ByteArray(input.remaining()).also { input.get(it) }
        return String(out.array(), 0, out.position())
    }

    /** Takes escape sequences and control characters out; CR LF and a lone CR become "\n". */
    private fun clean(c: Char, text: StringBuilder) {
        when (escape) {
            // After ESC: "[" starts a control sequence, "]" an operating system command, "(" and
            // ")" take one more character; anything else ends it.
            1 -> { escape = when (c) { '[' -> 2; ']' -> 3; '(', ')' -> 4; else -> 0 }; return }
            2 -> { if (c in '@'..'~') escape = 0; return }
            3 -> { if (c == '\u0007') escape = 0 else if (c == '\u001b') escape = 1; return }
            4 -> { escape = 0; return }
        }
        val wasCr = lastWasCr
        lastWasCr = c == '\r'
        when {
            c == '\u001b' -> escape = 1
            c == '\r' -> text.append('\n')
            c == '\n' -> if (!wasCr) text.append('\n')
            c == '\t' || (c >= ' ' && c != '\u007f' && c !in '\u0080'..'\u009f') -> text.append(c)
        }
    }

    private companion object {
        const val IAC = 255
        const val DONT = 254
        const val DO = 253
        const val WONT = 252
        const val WILL = 251
        const val SB = 250
        const val GA = 249
        const val SE = 240
        const val EOR_MARK = 239
        const val ECHO = 1
        const val SGA = 3
        const val TTYPE = 24
        const val EOR = 25
        const val NAWS = 31
        /** The rows of Session's VirtualScreen. */
        const val ROWS = 40
        val SERVER_OPTIONS = setOf(ECHO, SGA, EOR)
        val CLIENT_OPTIONS = setOf(TTYPE, NAWS, SGA)
    }
}
