/*
 * Builds the main screen of a line-based client: server and port fields, a Connect button, a
 * scrolling output history, a command line, and a menu and shortcuts for speech, settings and
 * help. The screen keeps almost no state of its own; it reads and drives the shared Session and
 * SettingsStore objects, so each recomposition shows their current values. Connecting goes through
 * connectOrDisconnect, which checks the typed host and port before calling Session.connect. Focus
 * moves through FocusRequesters after short delays, and two YesNo dialogs cover a server-closed
 * connection and exiting while connected.
 */
package net.dallenor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun MainScreen(
    openSettings: () -> Unit,
    openWhatsNew: () -> Unit,
    openManual: () -> Unit,
    openAbout: () -> Unit,
    exit: () -> Unit,
) {
    val settings by SettingsStore.state.collectAsState()
    // Seeded once from the saved host; remember has no key, so later settings changes never
    // overwrite what the user is typing.
    var hostText by remember { mutableStateOf(settings.lastHost) }
    // The port is kept as text so the field can be empty or partly typed; it is parsed only when
    // connecting.
    var portText by remember { mutableStateOf(settings.lastPort.toString()) }
    val connected = Session.connectedTo != null
    var exitConfirm by remember { mutableStateOf(false) }

    val titleFocus = remember { FocusRequester() }
    val hostFocus = remember { FocusRequester() }
    val portFocus = remember { FocusRequester() }
    val commandFocus = remember { FocusRequester() }
    val connectFocus = remember { FocusRequester() }
    // Counts dismissals of the server-closed dialog, so the focus effect below restarts every
    // time, even when the same message appears again.
    var closeTick by remember { mutableStateOf(0) }
    val listState = rememberLazyListState()

    // Initial focus routing: command line when a session is live, else title.
    LaunchedEffect(Unit) {
        // The delay gives the layout time to attach the requesters; runCatching drops the failure
        // if focus can't be requested yet.
        delay(300)
        runCatching { if (Session.isConnected()) commandFocus.requestFocus() else titleFocus.requestFocus() }
    }
    // On connect, the command line takes focus.
    LaunchedEffect(Session.connectedTo) {
        // Keyed on the connection target, so it runs on every change; only a non-null target moves
        // focus, and a disconnect leaves focus where it is.
        if (Session.connectedTo != null) {
            delay(200)
            runCatching { commandFocus.requestFocus() }
        }
    }

    // Auto-scroll: follow the newest output only while the user is at the
    // bottom. The flag is only updated when the item count is unchanged, so
    // newly added lines don't reset it.
    var following by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        // Starting at -1 means the first emission only records the count and never changes the
        // flag.
        var prevTotal = -1
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to
                listState.layoutInfo.totalItemsCount
        }.collect { (lastVisible, total) ->
            if (total == prevTotal && total > 0) {
                // Example: with 50 items and index 49 visible, following becomes true; scrolled up
                // to index 30 it becomes false; if nothing is visible, -1 makes it false.
                following = (lastVisible ?: -1) >= total - 1
            }
            // Recorded after the check, so an emission with a new count only stores it, and the
            // next emission with the same count decides the flag.
            prevTotal = total
        }
    }
    // Re-runs when a line is appended or the tail line's text changes.
    val tail = Session.history.lastOrNull()
    // Keying on the tail's text also catches a last line that grows in place, not only appended
    // lines.
    LaunchedEffect(Session.history.size, tail?.text) {
        if (following && Session.history.isNotEmpty()) {
            // Jumps straight to the last index without animation.
            listState.scrollToItem(Session.history.size - 1)
        }
    }

    // Rebuilt on each recomposition, so the Connect/Disconnect and speech labels follow the
    // current Session state.
    val menu = listOf(
        MenuItem(if (connected) "Disconnect" else "Connect") {
            connectOrDisconnect(hostText, portText, hostFocus, portFocus)
        },
        MenuItem(if (Session.speechOn) "Stop speaking new text" else "Speak new text") { Session.toggleSpeech() },
        MenuItem("Settings") { openSettings() },
        MenuItem("What's New") { openWhatsNew() },
        MenuItem("Manual") { openManual() },
        MenuItem("About") { openAbout() },
        MenuItem("Exit") {
            // Asks only when a session is live and the confirmDisconnect setting is on; otherwise
            // exits at once.
            if (Session.isConnected() && settings.confirmDisconnect) exitConfirm = true else exit()
        },
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                val digit = digitOf(e.key)
                // Runs in the preview pass before the focused field sees the key; returning true
                // consumes it. Alt with a digit is checked first, so Alt+digit never reaches a
                // text field.
                when {
                    e.isAltPressed && digit != null -> {
                        Session.readRecentLine(if (digit == 0) 10 else digit); true
                    }
                    e.key == Key.F12 -> { Session.toggleSpeech(); true }
                    e.isCtrlPressed && e.key == Key.Comma -> { openSettings(); true }
                    e.key == Key.F1 -> { openManual(); true }
                    else -> false
                }
            },
    ) {
        // The title gets titleFocus so the startup effect can land there when no session is live.
        TopBar("DalleNor", null, titleFocus, menuItems = menu)

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = hostText,
                onValueChange = { hostText = it },
                label = { Text("or type a server name") },
                singleLine = true,
                modifier = Modifier.weight(1f).focusRequester(hostFocus),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
            )
            OutlinedTextField(
                value = portText,
                onValueChange = { portText = it.filter(Char::isDigit).take(5) },
                label = { Text("Port") },
                singleLine = true,
                modifier = Modifier.width(96.dp).focusRequester(portFocus),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = {
                    if (!Session.isConnected()) connectOrDisconnect(hostText, portText, hostFocus, portFocus)
                }),
            )
        }

        // Disabled while Session.connecting is set; connectFocus is where focus goes after the
        // server-closed dialog is dismissed.
        Button(
            onClick = { connectOrDisconnect(hostText, portText, hostFocus, portFocus) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
                .heightIn(min = 48.dp).focusHandle(connectFocus),
            enabled = !Session.connecting,
        ) { Text(if (connected) "Disconnect" else "Connect") }

        Text("Output history", style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).semantics { heading() })

        // One item per history line, keyed by the line's id.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
        ) {
            // Keys must be unique per line; LazyColumn fails on duplicate keys.
            items(Session.history, key = { it.id }) { line ->
                Text(
                    text = line.text,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
                )
            }
        }

        // Command line: Enter sends, Up and Down step through earlier
        // commands; password mode masks the text; the custom actions read
        // output lines and step through commands.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = Session.command,
                onValueChange = { Session.commandChanged(it) },
                label = { Text("Command") },
                singleLine = true,
                modifier = Modifier.weight(1f).focusRequester(commandFocus)
                    .onPreviewKeyEvent { e ->
                        if (e.type != KeyEventType.KeyDown || e.isAltPressed || e.isCtrlPressed)
                            // Modified keys are left to the field, after the screen-level
                            // shortcuts above have already had their turn.
                            return@onPreviewKeyEvent false
                        when (e.key) {
                            Key.Enter, Key.NumPadEnter -> { Session.send(); true }
                            // Consuming Up and Down stops the single-line field from moving its
                            // cursor.
                            Key.DirectionUp -> { Session.stepCommandHistory(-1); true }
                            Key.DirectionDown -> { Session.stepCommandHistory(1); true }
                            // Session.backspaceOnEmpty decides: true consumes the key, false lets
                            // the field delete a character as usual.
                            Key.Backspace -> Session.backspaceOnEmpty()
                            else -> false
                        }
                    }
                    .semantics {
                        // Gives accessibility services the same reading and history-stepping
                        // actions as the keys; each reports success.
                        customActions = listOf(
                            CustomAccessibilityAction("Read newest line") { Session.readNewest(); true },
                            CustomAccessibilityAction("Read earlier line") { Session.readEarlier(); true },
                            CustomAccessibilityAction("Earlier command") { Session.stepCommandHistory(-1); true },
                            CustomAccessibilityAction("Later command") { Session.stepCommandHistory(1); true },
                        )
                    },
                visualTransformation = if (Session.passwordMode) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (Session.passwordMode) KeyboardType.Password else KeyboardType.Text,
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Send,
                ),
                keyboardActions = KeyboardActions(onSend = { Session.send() }),
            )
            // Same path as Enter and the keyboard's Send action.
            Button(onClick = { Session.send() }, modifier = Modifier.heightIn(min = 48.dp)) { Text("Send") }
        }
    }

    // Shown while closedByServer holds a message, which starts the question. No clears it and
    // bumps closeTick to trigger the focus move below.
    Session.closedByServer?.let { msg ->
        YesNo("$msg Exit DalleNor?", onYes = exit, onNo = {
            Session.closedByServer = null
            closeTick++
        })
    }
    // After the server-closed dialog is dismissed, put focus on the Connect button.
    LaunchedEffect(closeTick) {
        // Skips the first composition, when the counter is still zero.
        if (closeTick > 0) {
            delay(300)
            runCatching { connectFocus.requestFocus() }
        }
    }
    // Yes calls exit directly; No only hides the dialog.
    if (exitConfirm) {
        YesNo(
            text = "You are connected to ${Session.connectedTo}. Disconnect and exit DalleNor?",
            onYes = exit,
            onNo = { exitConfirm = false },
        )
    }
}

/** Digit-row key to 1..9 / 0 (0 = the tenth newest line), or null. */
private fun digitOf(key: Key): Int? = when (key) {
    Key.One -> 1
    Key.Two -> 2
    Key.Three -> 3
    Key.Four -> 4
    Key.Five -> 5
    Key.Six -> 6
    Key.Seven -> 7
    Key.Eight -> 8
    Key.Nine -> 9
    Key.Zero -> 0
    else -> null
}

/**
 * Toggles the connection. When disconnected, it checks the host first and then the port; the first
 * failure speaks a hint, focuses the offending field and stops.
 */
private fun connectOrDisconnect(
    hostText: String,
    portText: String,
    hostFocus: FocusRequester,
    portFocus: FocusRequester,
) {
    if (Session.isConnected()) {
        Session.disconnect()
        return
    }
    // Trimming makes a whitespace-only host count as empty.
    val host = hostText.trim()
    if (host.isEmpty()) {
        Speaker.say("Type a host name first.", true)
        runCatching { hostFocus.requestFocus() }
        return
    }
    // Example: " 8080 " gives 8080 and passes; "" gives null and "0" is out of range, so both are
    // rejected. The five-digit field allows up to 99999, so the upper bound matters.
    val port = portText.trim().toIntOrNull()
    if (port == null || port !in 1..65535) {
        Speaker.say("Type a port number from 1 to 65535.", true)
        runCatching { portFocus.requestFocus() }
        return
    }
    // Only the trimmed host and the parsed port are passed on; the raw field text is left
    // unchanged.
    Session.connect(host, port)
}
