/*
 * Holds one telnet connection for the whole process and turns its output into a scrolling history
 * and speech for screen readers. connect opens a TelnetConnection on the IO dispatcher, then sets
 * its listener so that every callback is posted to the main thread and dropped if that connection
 * is no longer current. Output is read in one of two ways. It goes line by line through
 * speechPartial, speechReady and their timers, or, once the virtual screen reports cursor
 * positioning, by comparing screen rows after a short pause. Input goes to the server a line at a
 * time, or in keystroke mode as the difference between the field and what was last sent, with the
 * echo of those keys kept out of speech. init must run before connect or disconnect, which use
 * appContext.
 */
package net.dallenor.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The current connection and everything derived from it, kept for the whole
 * process.
 */
object Session {
    /**
     * Read through SettingsStore on every access, so each use sees the current settings; connect
     * takes one copy for the whole connection instead.
     */
    val settings: Settings get() = SettingsStore.value
    // ----- Connection -----

    private lateinit var appContext: Context

    fun init(context: Context) {
        // The application context is kept rather than the one passed, so no activity is held for
        // the life of the process.
        appContext = context.applicationContext
    }

    /**
     * All timers below are posted on this handler and later removed by the same Runnable
     * instances, which is why each timer is a single stored field.
     */
    private val main = Handler(Looper.getMainLooper())
    /** Lives for the whole process. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Non-null from a successful connect until disconnect; post compares its identity to discard
     * callbacks from an earlier connection.
     */
    private var connection: TelnetConnection? = null
    var connectedTo: String? by mutableStateOf(null)
        private set
    /**
     * True only while the connect coroutine waits for the socket; it stops a second connect from
     * starting meanwhile.
     */
    var connecting by mutableStateOf(false)
        private set

    // ----- Everything shown to screen readers -----

    val history = mutableStateListOf<HistoryLine>()
    /**
     * Each HistoryLine added gets the next id; a line that is continued by later text keeps its
     * id.
     */
    private var nextLineId = 0L

    /** The command on screen. */
    var command by mutableStateOf(TextFieldValue(""))
        /**
         * Written only through commandChanged and setCommand, so keystroke mode can send each
         * edit.
         */
        private set

    /** The server is asking for a password, so what is typed stays hidden. */
    var passwordMode by mutableStateOf(false)

    /** Each key is sent to the server as it is typed. */
    var keystrokeMode by mutableStateOf(false)
    /**
     * When false, onText returns before queuing speech, but the history and recent lines still
     * fill.
     */
    var speechOn by mutableStateOf(true)
    /** The reason the server closed the connection; null when it did not. */
    var closedByServer: String? by mutableStateOf(null)

    /** Whole lines waiting to be spoken, and the unfinished line after them. */
    private val speechReady = StringBuilder()
    /**
     * Holds the text after the last newline; onText moves complete lines from here into
     * speechReady.
     */
    private val speechPartial = StringBuilder()
    /**
     * Posted 30 ms after a newline arrives, so lines from chunks that come close together are
     * spoken as one utterance.
     */
    private val lineTimer = Runnable { speakReady() }
    /**
     * Posted 200 ms after output that leaves an unfinished line, such as a prompt, and reset by
     * each new chunk.
     */
    private val partialTimer = Runnable {
        movePartialToReady()
        speakReady()
    }
    /** Newest last. */
    private val recentLines = ArrayList<String>()
    /**
     * The line-mode text since the last newline; endCurrentLine moves it into recentLines.
     */
    private val currentLine = StringBuilder()
    /**
     * How many lines back the last readRecentLine reached; readEarlier goes one further.
     */
    private var recentStep = 0
    /** The previous commands, oldest first, for stepping back through. */
    private val commandHistory = ArrayList<String>()
    /**
     * An index equal to commandHistory.size means past the newest entry, which shows a blank
     * field.
     */
    private var commandHistoryIndex = 0

    /** The whole line as last handed to the server in keystroke mode, so that
     *  what the IME removes can be removed from the remote line too. */
    private var typedLive = ""
    /** Whether anything has been typed since connecting. */
    private var sentSomething = false
    /** What was typed and has not yet come back as echo. */
    private val pendingEcho = StringBuilder()

    /** The server positions the cursor, so the screen is read by comparing
     *  it with how it was before. */
    private var screenMode = false
    /** The screen rows as they were when last read. */
    private var screenBefore: Array<String> = emptyArray()
    /**
     * Posted 250 ms after each screen-mode chunk and reset by the next one, so the screen is read
     * once output pauses.
     */
    private val screenTimer = Runnable { speakScreen(echo = true) }
    /** What was last typed, so a screen row that only echoes it is not
     *  spoken. */
    private val typedForScreen = StringBuilder()

    fun isConnected() = connection != null

    /**
     * Does nothing while connected or connecting. The socket connect runs on the IO dispatcher
     * with a 15000 ms timeout, and failures become spoken messages. On success, all per-connection
     * state is reset before startReading, so the first output never meets state left from the last
     * session.
     */
    fun connect(host: String, port: Int) {
        if (connection != null || connecting) return
        connecting = true
        Speaker.say("Connecting to $host.", interrupt = true)
        // Read once for this connection.
        val current = settings
        val conn = TelnetConnection(
            current.characterSet == "Latin-1",
            current.screenWidth,
            current.tellServerScreenReader
        )
        scope.launch {
            val error = withContext(Dispatchers.IO) {
                try { conn.connect(host, port, 15000); null }
                catch (e: SocketTimeoutException) { "No answer from the server." }
                catch (e: UnknownHostException) { "The host name was not found." }
                catch (e: Exception) { e.message ?: e.javaClass.simpleName }
            }
            // Cleared before either branch, so a failed attempt allows another one.
            connecting = false
            if (error != null) {
                conn.close()
                Speaker.say("Could not connect to $host. $error", interrupt = true)
                return@launch
            }
            // The listener is set before startReading, and every callback goes through post,
            // because it may be called off the main thread.
            conn.listener = object : TelnetConnection.Listener {
                override fun onText(text: String, screenData: String) {
                    post(conn) { Session.onText(text, screenData) }
                }

                override fun onPromptEnded() {
                    post(conn) { Session.onPromptEnded() }
                }

                override fun onEchoChanged(on: Boolean) {
                    post(conn) { onServerEcho(on) }
                }

                override fun onClosed(reason: String) {
                    post(conn) { serverClosed(reason) }
                }
            }
            // The coroutine runs on Dispatchers.Main, so these fields are written on the same
            // thread that reads them.
            connection = conn
            closedByServer = null
            sentSomething = false
            typedLive = ""
            pendingEcho.clear()
            setCommand("")
            // Only the "Key" typing mode starts in keystroke mode; the other modes may switch it
            // later in onServerEcho.
            keystrokeMode = current.typingMode == "Key"
            // A new 40-row screen for each connection; screenBefore takes its rows so that the
            // first comparison starts from them.
            screen = VirtualScreen(current.screenWidth, 40)
            screenMode = false
            screenBefore = screen.rows()
            typedForScreen.clear()
            connectedTo = "$host port $port"
            SettingsStore.change { it.copy(lastHost = host, lastPort = port) }
            appendHistory("Connected to $connectedTo.\n")
            Speaker.say("Connected.", interrupt = true)
            ConnectionService.start(appContext)
            // Reading starts last, after the listener and every field above are ready.
            conn.startReading()
        }
    }

    /** Posted to the main thread, where a disconnect may long since have happened. */
    private fun post(conn: TelnetConnection, action: () -> Unit) {
        // Example: after a disconnect and a new connect, an onText still queued from the old
        // connection finds connection pointing elsewhere, so it is dropped.
        main.post { if (connection === conn) action() }
    }

    /**
     * The server closed the connection. The reason is spoken only when no
     * screen is attached to show it.
     */
    private fun serverClosed(reason: String) {
        // True only when Speaker.screen holds a view that is attached to a window; then the reason
        // is not spoken and is left in closedByServer.
        val screenShown = Speaker.screen?.get()?.isAttachedToWindow == true
        disconnect(reason, speak = !screenShown)
        closedByServer = reason
    }

    fun disconnect(reason: String = "Disconnected.", speak: Boolean = true) {
        // Without a connection this returns at once, so a second call does nothing.
        val c = connection ?: return
        // Anything still waiting to be spoken is said before the connection goes.
        movePartialToReady()
        speakReady()
        // Pending screen changes are read before screen mode is left.
        if (screenMode) { speakScreen(echo = true); screenMode = false }
        main.removeCallbacks(screenTimer)
        c.close()
        // Nulled after close, so callbacks still queued through post are dropped.
        connection = null
        passwordMode = false
        keystrokeMode = false
        typedLive = ""
        pendingEcho.clear()
        connectedTo = null
        // Moves an unfinished line into recentLines before the closing reason is added.
        endCurrentLine()
        appendHistory("$reason\n")
        if (speak) Speaker.say(reason, interrupt = false)
        ConnectionService.stop(appContext)
    }

    /**
     * Replaced on each connect; this one only serves until the first connect.
     */
    private var screen = VirtualScreen(120, 40)

    // ----- Output -----

    /**
     * Output from the server: [text] for the history and speech, [screenData]
     * for the virtual screen. Once the server positions the cursor, the screen
     * is read by what changed on it instead of line by line.
     */
    private fun onText(text: String, screenData: String) {
        // Rows are taken before processing only in line mode, because they become the comparison
        // origin if this chunk is the first to position the cursor.
        val before = if (screenMode) emptyArray<String>() else screen.rows()
        val beforeCursor = screen.cursorRow
        screen.process(screenData)
        // Happens once per connection. Pending line speech is flushed and the current line ended,
        // and screenBefore and screenBeforeCursor become the rows and cursor from before this
        // chunk, so the chunk's own changes count as new.
        if (!screenMode && screen.usesPositioning) {
            main.removeCallbacks(lineTimer)
            main.removeCallbacks(partialTimer)
            movePartialToReady(); speakReady()
            if (currentLine.length > 0) endCurrentLine()
            screenMode = true
            screenBefore = before
            screenBeforeCursor = beforeCursor
            screen.cleared = false
            // Screen mode filters echo through typedForScreen, so the line-mode echo queue is
            // dropped.
            pendingEcho.clear()
        }
        if (screenMode) {
            // Here the raw chunk is searched for the password prompt, since currentLine is no
            // longer kept.
            if (keystrokeMode && !passwordMode &&
                text.contains("password", ignoreCase = true)) {
                passwordMode = true
            }
            main.removeCallbacks(screenTimer)
            // Example: chunks at 0, 100 and 200 ms give a single read at 450 ms.
            main.postDelayed(screenTimer, 250)
            return
        }
        appendHistory(text)
        for (c in text) {
            if (c == '\n') endCurrentLine() else currentLine.append(c)
        }
        // In keystroke mode the password prompt is searched for in the line so far, and the echo
        // of typed keys is stripped only from what is spoken, not from the history.
        val speakThis = if (keystrokeMode) {
            if (!passwordMode && currentLine.contains("password", ignoreCase = true))
                passwordMode = true
            removeExpectedEcho(text)
        } else text
        if (!speechOn) return
        speechPartial.append(speakThis)
        // Example: partial "ab" plus chunk "c\nd" gives "abc\nd"; cut is 3, "abc\n" moves to
        // speechReady, and "d" stays partial.
        val cut = speechPartial.lastIndexOf("\n")
        if (cut >= 0) {
            speechReady.append(speechPartial, 0, cut + 1)
            speechPartial.delete(0, cut + 1)
            main.removeCallbacks(lineTimer)
            main.postDelayed(lineTimer, 30)
        }
        // An unfinished line is spoken if nothing follows it shortly.
        main.removeCallbacks(partialTimer)
        if (speechPartial.isNotEmpty()) {
            main.postDelayed(partialTimer, 200)
        }
    }

    /**
     * With echo false, the rows are still added to the history and the comparison baseline moves
     * on, but nothing is spoken; send uses this.
     */
    private fun speakScreen(echo: Boolean) {
        main.removeCallbacks(screenTimer)
        val after = screen.rows()
        // After the screen was cleared, the rows are compared with an empty origin, so every row
        // now shown counts as new.
        val origin = if (screen.cleared) emptyArray<String>() else screenBefore
        val added = VirtualScreen.findNewRows(
            origin, screenBeforeCursor, after, screen.cursorRow)
        screen.cleared = false
        // The baseline moves forward, so the next read reports only later changes.
        screenBeforeCursor = screen.cursorRow
        screenBefore = after

        // The history gets every new row, whether or not it is spoken.
        if (added.isNotEmpty()) appendHistory(added.joinToString("\n") + "\n")
        for (line in added) addRecent(line)

        val typed = typedForScreen.toString()
        val sayable = buildList {
            for (text in added) {
                // A row that ends what was just typed is the echo of it.
                if (typed.isNotEmpty() && typed.endsWith(text, ignoreCase = true)) {
                    typedForScreen.clear()
                    continue
                }
                // Stars in password mode are the echo of the hidden password.
                if (passwordMode && text.all { it == '*' }) continue
                if (settings.skipDividers && isDivider(text)) continue
                add(text)
            }
        }
        if (echo && speechOn && sayable.isNotEmpty()) Speaker.say(sayable.joinToString("\n"), interrupt = settings.interruptOnNewText)
    }

    /**
     * At a prompt's end, pending text is spoken at once instead of waiting for the timers,
     * including an unfinished prompt line.
     */
    fun onPromptEnded() {
        if (screenMode) {
            speakScreen(echo = true)
            return
        }
        main.removeCallbacks(partialTimer)
        main.removeCallbacks(lineTimer)
        movePartialToReady(); speakReady()
    }

    /**
     * At most 100 lines are kept; the oldest goes first.
     */
    fun addRecent(line: String) {
        recentLines.add(line)
        if (recentLines.size > 100) recentLines.removeAt(0)
    }

    fun endCurrentLine() {
        val line = currentLine.toString()
        currentLine.clear()
        if (line.isNotBlank()) addRecent(line)
    }

    // ----- Speech -----

    private fun movePartialToReady() {
        // The whole unfinished line is moved, so speakReady says it even though no newline has
        // come.
        speechReady.append(speechPartial)
        speechPartial.clear()
    }

    private fun speakReady() {
        if (speechReady.isEmpty()) return
        // Example: "  abc \n----\n\n" gives only "abc" when skipDividers is on; blank lines are
        // always dropped.
        val lines = speechReady.split('\n').map { it.trim() }.filter {
                it.isNotEmpty() && !(settings.skipDividers && isDivider(it))
            }
        speechReady.clear()
        val text = lines.joinToString("\n")
        if (text.isNotEmpty()) Speaker.say(text, interrupt = settings.interruptOnNewText)
    }

    /** A line of at least four characters with no letters or digits. */
    private fun isDivider(line: String): Boolean {
        // Example: "====" is a divider, "==" is too short, and "-- 1 --" has a digit.
        if (line.length < 4) return false
        for (c in line) if (c.isLetterOrDigit()) return false
        return true
    }

    /** Spaces and tabs held back until text follows them, so they are
     *  dropped at the end of a line, also across chunks. */
    private val historySpaces = StringBuilder()
    /**
     * Whether the history line being built has any character other than a space or tab.
     */
    private var historyLineHasText = false
    /** Blank lines in a row; only one of them is kept. */
    private var historyBlankLines = 0
    /** The last history line has not ended yet. */
    private var historyLastOpen = false

    /** Drops trailing spaces and runs of blank lines from text for the history. */
    private fun tidyForHistory(text: String): String {
        // The state is kept across calls. Example: "a \n\n\n\nb" becomes "a\n\nb", and "a  " then
        // "b\n" gives "a" then "  b\n", so spaces at the end of a chunk come out only once text
        // follows them.
        val out = StringBuilder(text.length)
        for (c in text) {
            when {
                c == '\n' -> {
                    // Trailing spaces are dropped.
                    historySpaces.clear()
                    // A line holding only spaces counts as blank.
                    if (historyLineHasText) historyBlankLines = 0 else historyBlankLines++
                    historyLineHasText = false
                    // Only one blank line in a row is kept.
                    if (historyBlankLines > 1) continue
                    out.append('\n')
                }
                c == '\t' || c == ' ' -> historySpaces.append(c)
                else -> {
                    out.append(historySpaces).also { historySpaces.clear() }
                    historyLineHasText = true
                    out.append(c)
                }
            }
        }
        return out.toString()
    }

    /**
     * Example: the last line "ab" is still open, and "c\nd" arrives, so it becomes "abc", a new
     * line "d" is added, and "d" stays open.
     */
    fun appendHistory(text: String) {
        val tidy = tidyForHistory(text)
        // Text that tidies to nothing leaves historyLastOpen unchanged.
        if (tidy.isEmpty()) return
        val parts = tidy.split('\n')
        parts.forEachIndexed { i, part ->
            // An empty last part only means the text ended with a newline.
            if (i == parts.size - 1 && part.isEmpty()) return@forEachIndexed
            if (i == 0 && historyLastOpen && history.isNotEmpty()) {
                // Continues the line the previous text left open.
                val last = history[history.size - 1]
                history[history.size - 1] = last.copy(text = last.text + part)
            } else {
                history.add(HistoryLine(nextLineId++, part))
            }
        }
        historyLastOpen = !tidy.endsWith('\n')
        trimHistory()
    }

    fun trimHistory() {
        val keep = settings.historyLines
        // Trimmed in batches rather than a line at a time.
        if (history.size <= keep + 500) return
        // Example: with historyLines 1000, nothing is trimmed until there are 1501 lines, then the
        // oldest go until 1000 remain.
        history.removeRange(0, history.size - keep)
    }

    // ----- Input -----

    /** The cursor row when the screen was last read. */
    private var screenBeforeCursor = 0

    /**
     * In "Key" mode the echo flag changes nothing, and in "Line" mode it only hides typing. In the
     * other modes, echo turned off leaves both keystroke and password mode and drops any echo
     * still expected.
     */
    fun onServerEcho(on: Boolean) {
        when (settings.typingMode) {
            "Key" -> {}
            "Line" -> passwordMode = on
            else -> {
                // Echo from the start means each key goes to the server; echo
                // turned on after typing began is taken as a password prompt.
                if (on && !sentSomething) {
                    if (!keystrokeMode) {
                        keystrokeMode = true
                        Speaker.say("Each key is sent as you press it.", interrupt = false)
                    }
                } else if (on) {
                    passwordMode = true
                } else {
                    passwordMode = false
                    keystrokeMode = false
                    typedLive = ""
                    pendingEcho.clear()
                }
            }
        }
    }

    /**
     * Called for every edit of the field; in keystroke mode each edit is sent at once.
     */
    fun commandChanged(value: TextFieldValue) {
        command = value
        if (keystrokeMode && connection != null) syncTypedLine()
    }

    fun setCommand(text: String) {
        command = TextFieldValue(text, TextRange(text.length))
    }

    /**
     * Example: if typedLive is "helo" and the field becomes "help", same is 3, so one backspace
     * and then "p" are sent.
     */
    private fun syncTypedLine() {
        val now = command.text
        // Only the difference from the line last sent goes to the server:
        // backspaces for the end that was removed, then the new text.
        var same = 0
        while (same < typedLive.length && same < now.length &&
            typedLive[same] == now[same]) same++
        val added = now.substring(same)
        val wanted = "\b".repeat(typedLive.length - same) + added
        typedLive = now
        if (wanted.isEmpty()) return
        if (settings.stopSpeechOnSend) Speaker.stop()
        // Only the added characters are expected back as echo, not the backspaces.
        pendingEcho.append(added)
        typedForScreen.append(added)
        // Only the end of what was typed is compared with screen rows.
        if (typedForScreen.length > 80) typedForScreen.delete(0, typedForScreen.length - 80)
        sentSomething = true
        connection?.sendText(wanted)
    }

    /** Removes the server's echo of typed keys from text before it is spoken. */
    private fun removeExpectedEcho(text: String): String {
        // Example: pendingEcho "ls" and text "ls\r\nfile" give "\r\nfile". Case is ignored, and
        // the first other character that differs clears the queue, so later output is never
        // swallowed.
        if (pendingEcho.isEmpty()) return text
        val cleaned = StringBuilder(text.length)
        for (c in text) {
            if (pendingEcho.isNotEmpty()) {
                val expect = pendingEcho[0]
                // A star is the echo of a hidden character; spaces are skipped.
                if (c.uppercaseChar() == expect.uppercaseChar() || c == '*') {
                    pendingEcho.deleteCharAt(0)
                    continue
                }
                if (c == ' ') continue
                pendingEcho.clear()
            }
            cleaned.append(c)
        }
        return cleaned.toString()
    }

    /**
     * Queued speech from earlier output is dropped, and a screen in screen mode is read silently,
     * so that the reply to this command is what gets heard.
     */
    fun send() {
        val c = connection ?: run {
            Speaker.say("Not connected.", interrupt = true)
            return
        }
        if (settings.stopSpeechOnSend) Speaker.stop()
        // Speech still waiting from earlier output is dropped.
        main.removeCallbacks(lineTimer)
        main.removeCallbacks(partialTimer)
        speechReady.clear()
        speechPartial.clear()
        if (screenMode) speakScreen(echo = false)
        sentSomething = true
        val line = command.text

        if (keystrokeMode) {
            syncTypedLine()
            c.sendText("\r\u0000")
            // A line typed in password mode never enters the command history.
            if (!passwordMode && line.isNotEmpty() &&
                commandHistory.lastOrNull() != line) commandHistory.add(line)
            commandHistoryIndex = commandHistory.size
            typedLive = ""
            setCommand("")
            passwordMode = false
            return
        }

        // The sent line is recorded in the history and recent lines here. In password mode only a
        // line break is recorded, so the password never appears.
        c.sendLine(line)
        if (!passwordMode) {
            appendHistory("$line\n")
            currentLine.append(line)
            endCurrentLine()
            if (line.isNotEmpty() && commandHistory.lastOrNull() != line) commandHistory.add(line)
        } else {
            appendHistory("\n")
            endCurrentLine()
        }
        commandHistoryIndex = commandHistory.size
        setCommand("")
    }

    // ----- Command history -----

    fun stepCommandHistory(step: Int) {
        // The same message is given in password mode, so earlier commands never replace a hidden
        // entry.
        if (commandHistory.isEmpty() || passwordMode) {
            Speaker.say("No earlier commands.", interrupt = true)
            return
        }
        // Example: with 3 commands and the index at 3, a step of -1 shows the newest, and +1 from
        // there stays at 3 and shows a blank field.
        commandHistoryIndex = (commandHistoryIndex + step).coerceIn(0, commandHistory.size)
        val text = commandHistory.getOrElse(commandHistoryIndex) { "" }
        setCommand(text)
        Speaker.say(text.ifEmpty { "Blank" }, interrupt = true)
    }

    /**
     * Returns true only when the backspace went to the server.
     */
    fun backspaceOnEmpty(): Boolean {
        // In keystroke mode a backspace on an empty field still reaches the server.
        val c = connection ?: return false
        if (keystrokeMode && command.text.isEmpty()) {
            c.sendText("\b")
            return true
        }
        return false
    }

    // ----- Reading things back -----

    private fun recentWithCurrent(): List<String> {
        // A copy, so the current line can be added without changing recentLines.
        val lines = ArrayList(recentLines)
        if (!screenMode && currentLine.isNotBlank()) lines.add(currentLine.toString())
        return lines
    }

    fun readRecentLine(stepsBack: Int) {
        val lines = recentWithCurrent()
        // stepsBack 1 is the newest line; an index below 0 speaks "Nothing there yet.".
        val index = lines.size - stepsBack
        recentStep = stepsBack
        Speaker.say(if (index >= 0) lines[index] else "Nothing there yet.", interrupt = true)
    }

    fun readNewest() = readRecentLine(1)

    fun readEarlier() {
        val lines = recentWithCurrent()
        // recentStep has reached the oldest line.
        if (recentStep >= lines.size) {
            Speaker.say("No earlier lines.", interrupt = true)
            return
        }
        readRecentLine(recentStep + 1)
    }

    fun toggleSpeech() {
        speechOn = !speechOn
        // Turning speech off also drops anything queued, so no old text is spoken when it is
        // turned back on.
        if (!speechOn) {
            Speaker.stop(); speechReady.clear(); speechPartial.clear()
        }
        Speaker.say(if (speechOn) "Speaking new text." else "Not speaking new text.", interrupt = true)
    }
}
