/*
 * The pieces every screen is built from: the top bar with its menu, the list screen frame that
 * Settings and the text screens share, the Yes/No question, and text and buttons. Each control
 * carries what TalkBack needs to read it: headings are marked, buttons have labels.
 */
package net.dallenor.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The title as a heading that takes the given focus, a Back button when onBack is given, then
 * actions and, when there are menu items, a "More options" menu.
 */
@Composable
fun TopBar(
    title: String,
    onBack: (() -> Unit)?,
    focusRequester: FocusRequester,
    actions: @Composable () -> Unit = {},
    menuItems: List<MenuItem> = emptyList(),
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) IconButton(onClick = onBack) { BackIcon() }
        // focusable, so the title can hold focus when a screen opens.
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp)
                .focusRequester(focusRequester).focusable().semantics { heading() },
        )
        actions()
        if (menuItems.isNotEmpty()) {
            var open by remember { mutableStateOf(false) }
            Box {
                IconButton(onClick = { open = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "More options")
                }
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    for (item in menuItems) {
                        // The menu closes before the item runs, so a screen it opens gets focus.
                        DropdownMenuItem(text = { Text(item.label) }, onClick = { open = false; item.run() })
                    }
                }
            }
        }
    }
}

/** Lets a dialog, once closed, hand focus back to this control. */
fun Modifier.focusHandle(requester: FocusRequester): Modifier = focusRequester(requester)

/** A question with Yes and No; focus starts on Yes, and dismissing it counts as No. */
@Composable
fun YesNo(text: String, onYes: () -> Unit, onNo: () -> Unit) {
    val yesFocus = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = onNo,
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = onYes, modifier = Modifier.focusRequester(yesFocus)) { Text("Yes") }
        },
        dismissButton = { TextButton(onClick = onNo) { Text("No") } },
    )
    LaunchedEffect(Unit) {
        delay(300)
        runCatching { yesFocus.requestFocus() }
    }
}

/**
 * The frame of every screen but Main: the top bar, a list filled by content, and the footer. The
 * system Back calls onBack. Screens with actions bring their own back button, so the top bar gets
 * one only without them. When afterClose names a list index and its focus requester, that item
 * is scrolled to and focused, as when a settings group page closes; otherwise the title is.
 */
@Composable
fun ListScreen(
    title: String,
    onBack: () -> Unit,
    scrollState: LazyListState = rememberLazyListState(),
    afterClose: Pair<Int, FocusRequester>? = null,
    actions: (@Composable () -> Unit)? = null,
    footer: @Composable () -> Unit = {},
    content: LazyListScope.() -> Unit,
) {
    val titleFocus = remember { FocusRequester() }
    BackHandler(onBack = onBack)
    LaunchedEffect(Unit) {
        afterClose?.let { scrollState.scrollToItem(it.first) }
        // As on Main, the delay lets the focus target be placed first.
        delay(300)
        runCatching { (afterClose?.second ?: titleFocus).requestFocus() }
    }
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        TopBar(title, if (actions == null) onBack else null, titleFocus, actions = actions ?: {})
        LazyColumn(
            state = scrollState,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
            content = content,
        )
        footer()
    }
}

/** A gap at the top of a list; it has no text, so screen readers pass over it. */
@Composable
fun skipItem() {
    Spacer(Modifier.height(8.dp))
}

@Composable
fun WideButton(text: String, onClick: () -> Unit, focusRequester: FocusRequester = remember { FocusRequester() }) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).heightIn(min = 48.dp)
            .focusRequester(focusRequester),
    ) { Text(text) }
}

@Composable
fun BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

@Composable
fun Heading(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp).semantics { heading() },
    )
}

@Composable
fun BodyText(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(vertical = 4.dp))
}

@Composable
fun OkFooter(onBack: () -> Unit) {
    Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { WideButton("OK", onBack) }
}
