/*
 * A two-level settings screen in Compose, showing either the list of setting groups or one group's
 * page depending on pickedCategory. Every row writes through set, which hands a copying transform
 * to SettingsStore.change, and some rows then call Speaker or Session straight after. Store values
 * reach the pages through settingsState, which the page content reads inside its item.
 * focusedCategory and focusRequesters work together so that returning from a page can move focus
 * back to the button that opened it.
 */
package net.dallenor.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

/**
 * The settings screen.
 *
 * It first lists the groups of settings. Choosing a group opens a page listing only the settings
 * in that group; going back from it returns to the list of groups.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // collectAsState keeps the same State object across recompositions, so passing it to remember
    // at the page content keeps that lambda stable while its value still updates.
    val settingsState = SettingsStore.state.collectAsState()

    // Null shows the list of groups; any entry shows that group's page, and the key block below
    // switches on this value.
    val pickedCategory =
        remember {
            mutableStateOf<SettingsCategory?>(null)
        }

    // The group whose page was last left, so the list of groups can put focus back on its button.
    val focusedCategory =
        remember {
            // It is set both when a page is opened and when it is closed, and it is never cleared
            // back to null here.
            mutableStateOf<SettingsCategory?>(null)
        }

    // One focus requester per group button.
    val focusRequesters =
        remember {
            // Every SettingsCategory entry gets a key, so the getValue calls below cannot fail for
            // any group.
            SettingsCategory.entries.associateWith {
                FocusRequester()
            }
        }

    // This is remembered outside the key block, so the group list keeps its scroll position across
    // opening and closing a page.
    val listState = remember { LazyListState() }

    // This button calls the screen's own onBack and leaves settings entirely, even from a group
    // page, unlike that page's back handler.
    val backButton: @Composable () -> Unit = {
        IconButton(onClick = onBack) {
            BackIcon()
        }
    }

    // Each value of pickedCategory gets its own composition group, so anything remembered inside
    // one page is dropped when switching to another.
    key(pickedCategory.value) {
        val category = pickedCategory.value

        if (category == null) {
            // The group buttons come after one leading item, hence the + 1 for the list index.
            val afterClose =
                focusedCategory.value?.let {
                    // The pair is the list index and the requester; for example, a group with
                    // ordinal 2 sits at index 3. Before any page has been left the pair is null,
                    // so no focus is restored.
                    it.ordinal + 1 to
                        focusRequesters.getValue(it)
                }

            ListScreen(
                title = "Settings",
                onBack = onBack,
                scrollState = listState,
                afterClose = afterClose,
                actions = backButton,
                content =
                    remember(focusRequesters) {
                        {
                            // This occupies list index 0, which is the reason for the + 1 above.
                            item { skipItem() }

                            // Buttons follow enum order, so each button's list index is its
                            // ordinal plus one.
                            for (group in SettingsCategory.entries) {
                                item {
                                    WideButton(
                                        text = group.title,
                                        onClick =
                                            remember(group.ordinal) {
                                                {
                                                    // Recording the group on open as well means the
                                                    // value is already right whichever way the page is
                                                    // later left.
                                                    focusedCategory.value = group
                                                    pickedCategory.value = group
                                                }
                                            },
                                        focusRequester = focusRequesters.getValue(group),
                                    )
                                }
                            }
                        }
                    },
            )
        } else {
            // There is no scrollState argument here, so the page does not share listState with the
            // group list.
            ListScreen(
                title = category.title,
                onBack =
                    remember(category.ordinal) {
                        {
                            // The group is recorded before the page is closed, so when the list is
                            // recomposed it builds afterClose for this group.
                            focusedCategory.value = category
                            pickedCategory.value = null
                        }
                    },
                actions = backButton,
                content =
                    remember(category.ordinal, settingsState) {
                        {
                            item {
                                // Kotlin requires a when statement over an enum to cover every
                                // entry, so adding a SettingsCategory entry means adding a branch
                                // here.
                                when (category) {
                                    SettingsCategory.SPEECH -> SpeechSettings(settingsState.value)
                                    SettingsCategory.CONNECTION -> ConnectionSettings(settingsState.value)
                                    SettingsCategory.HISTORY -> HistorySettings(settingsState.value)
                                    SettingsCategory.BEHAVIOR -> BehaviorSettings(settingsState.value)
                                }
                            }
                        }
                    },
            )
        }
    }
}

/**
 * The transform receives the current Settings and returns the replacement; callers copy it with
 * one field changed.
 */
fun set(transform: (Settings) -> Settings) {
    SettingsStore.change(transform)
}

@Composable
fun SpeechSettings(settings: Settings) {
    SettingIntro("These settings control how new text from the server is spoken.")

    // Each option pairs the value stored in Settings with the label shown for it.
    ChoiceSetting(
        title = "Speak with",
        selected = settings.speakWith,
        options =
            listOf(
                "Automatic" to "Automatic",
                "TalkBack" to "TalkBack",
                "PhoneVoice" to "Phone voice",
            ),
        description =
            "Automatic uses TalkBack when TalkBack is on, otherwise the phone's own" +
                " voice. When you change it, the new choice says \"This is how I will sound.\"",
        onChoose =
            { value ->
                set {
                    // The store is updated first, and the sample line is spoken afterwards with
                    // interrupt = true, so it cuts off current speech instead of waiting.
                    it.copy(speakWith = value)
                }

                Speaker.say(
                    "This is how I will sound.",
                    interrupt = true,
                )
            },
    )

    // Unlike the choices above, each switch only stores its value and does nothing else
    // afterwards.
    SwitchRow(
        title = "New text interrupts speech",
        description =
            "Phone voice only. When on, new text cuts off what is being spoken. When" +
                " off, new text waits its turn, so nothing is missed. TalkBack decides this for itself.",
        checked = settings.interruptOnNewText,
        onChange =
            { value ->
                set {
                    it.copy(interruptOnNewText = value)
                }
            },
    )

    SwitchRow(
        title = "Stop speech when you send a command",
        description =
            "Phone voice only. Sending a command silences what is still being read, so" +
                " you hear the answer right away. With TalkBack, typing already stops it.",
        checked = settings.stopSpeechOnSend,
        onChange =
            { value ->
                set {
                    it.copy(stopSpeechOnSend = value)
                }
            },
    )

    SwitchRow(
        title = "Skip divider lines",
        description =
            "Lines of 4 or more symbols with no letters or numbers, such as rows of" +
                " dashes, are not spoken. Short ones, like a > prompt, still are. Dividers are" +
                " always kept in the Output history.",
        checked = settings.skipDividers,
        onChange =
            { value ->
                set {
                    it.copy(skipDividers = value)
                }
            },
    )

    // The stored values are Float multipliers from 0.75 to 2.5, with 1.0 labelled Normal.
    ChoiceSetting(
        title = "Phone voice speed",
        selected = settings.voiceSpeed,
        options =
            listOf(
                0.75f to "Slow",
                1.0f to "Normal",
                1.5f to "Fast",
                2.0f to "Faster",
                2.5f to "Fastest",
            ),
        description =
            "Only for the phone's voice; TalkBack uses its own speed.",
        onChoose =
            { value ->
                set {
                    // Speaker.settingsChanged is called only after the new speed has been handed
                    // to the store.
                    it.copy(voiceSpeed = value)
                }

                Speaker.settingsChanged()
            },
    )
}

@Composable
fun ConnectionSettings(settings: Settings) {
    SettingIntro("These settings take effect on the next connection.")

    // The stored values are the strings Automatic, Line and Key, not the longer labels.
    ChoiceSetting(
        title = "Typing mode",
        selected = settings.typingMode,
        options =
            listOf(
                "Automatic" to "Automatic",
                "Line" to "A line at a time",
                "Key" to "Each key as you press it",
            ),
        description =
            "Automatic sends each key as you press it when the server asks for that as you connect," +
                " as BBSes do, and otherwise sends a whole line when you press Send. " +
                "Choose one yourself if a server gets your typing wrong.",
        onChoose =
            { value ->
                set {
                    it.copy(typingMode = value)
                }
            },
    )

    // The width is stored as an Int count of characters, one of the four values listed.
    ChoiceSetting(
        title = "Line width told to the server",
        selected = settings.screenWidth,
        options =
            listOf(
                80 to "80 characters",
                120 to "120 characters",
                200 to "200 characters",
                250 to "250 characters",
            ),
        description =
            "Many MUDs break their lines at this width. " +
                "Wider means fewer sentences split over two lines.",
        onChoose =
            { value ->
                set {
                    it.copy(screenWidth = value)
                }
            },
    )

    // The stored value is the charset name itself, UTF-8 or Latin-1.
    ChoiceSetting(
        title = "Character set",
        selected = settings.characterSet,
        options =
            listOf(
                "UTF-8" to "UTF-8",
                "Latin-1" to "Latin-1",
            ),
        description =
            "Latin-1 is for older servers whose accented letters come out wrong." +
                " UTF-8 also notices a BBS that sends the old DOS character set and reads" +
                " that server in DOS characters until you disconnect.",
        onChoose =
            { value ->
                set {
                    it.copy(characterSet = value)
                }
            },
    )

    // The switch only stores the flag; nothing else is called when it changes.
    SwitchRow(
        title = "Tell the server a screen reader is in use",
        description =
            "MUDs that follow the MUD Terminal Type Standard can then turn on their" +
                " screen reader mode by themselves.",
        checked = settings.tellServerScreenReader,
        onChange =
            { value ->
                set {
                    it.copy(tellServerScreenReader = value)
                }
            },
    )
}

@Composable
fun HistorySettings(settings: Settings) {
    SettingIntro("These settings control the Output history.")

    // The limit is stored as an Int line count, from 1,000 up to 100,000.
    ChoiceSetting(
        title = "Lines kept in the output history",
        selected = settings.historyLines,
        options =
            listOf(
                1_000 to "1,000",
                5_000 to "5,000",
                20_000 to "20,000",
                100_000 to "100,000",
            ),
        description = "Older lines are removed once there are more.",
        onChoose =
            { value ->
                set {
                    // Session.trimHistory is called right after the new limit is handed to the
                    // store, so lowering it does not wait for the next line of output.
                    it.copy(historyLines = value)
                }

                Session.trimHistory()
            },
    )
}

@Composable
fun BehaviorSettings(settings: Settings) {
    SettingIntro("These settings control how DalleNor behaves.")

    // The flag is only stored here; the question itself is asked elsewhere.
    SwitchRow(
        title = "Ask before exiting while connected",
        description =
            "Exit in More options asks first while you are connected. The question" +
                " starts on Yes.",
        checked = settings.confirmDisconnect,
        onChange =
            { value ->
                set {
                    it.copy(confirmDisconnect = value)
                }
            },
    )

    // The flag is stored like the others, and this row's own help follows the same setting.
    SwitchRow(
        title = "Show help text in settings",
        description =
            "The line at the top of each group of settings, and the help under each" +
                " setting, like this one.",
        checked = settings.showSettingsHelp,
        onChange =
            { value ->
                set {
                    it.copy(showSettingsHelp = value)
                }
            },
    )
}
