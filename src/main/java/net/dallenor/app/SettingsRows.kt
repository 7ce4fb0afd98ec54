/*
 * The rows of the settings pages. Each setting's title is a heading, so TalkBack can jump from
 * one to the next; the intro and the help under each setting show only while "Show help text in
 * settings" is on.
 */
package net.dallenor.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** The groups on the first settings page, in the order shown. */
enum class SettingsCategory(val title: String) {
    SPEECH("Speech"),
    CONNECTION("Connection"),
    HISTORY("Output history"),
    BEHAVIOR("Behavior"),
}

@Composable
private fun showHelp(): Boolean = SettingsStore.state.collectAsState().value.showSettingsHelp

@Composable
fun SettingIntro(text: String) {
    if (showHelp()) BodyText(text)
}

/**
 * One radio button per option; options pair the stored value with its label. The whole row is
 * the control, so TalkBack reads the label with its selected state.
 */
@Composable
fun <T> ChoiceSetting(
    title: String,
    selected: T,
    options: List<Pair<T, String>>,
    description: String,
    onChoose: (T) -> Unit,
) {
    Heading(title)
    Column(Modifier.selectableGroup()) {
        for ((value, label) in options) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .selectable(selected = value == selected, role = Role.RadioButton) { onChoose(value) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = value == selected, onClick = null)
                Text(label, modifier = Modifier.padding(start = 12.dp))
            }
        }
    }
    if (showHelp()) BodyText(description)
}

/** A switch whose whole row toggles, read by TalkBack as the title with on or off. */
@Composable
fun SwitchRow(title: String, description: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(top = 8.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
    if (showHelp()) BodyText(description)
}
