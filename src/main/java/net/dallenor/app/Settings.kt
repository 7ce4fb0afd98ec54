/*
 * Holds the app's settings as one immutable value and turns it into, and back from, a flat JSON
 * object string. toJson writes each field under a key spelled like its property, and fromJson
 * reads the same keys. Any key that is missing, or can't be read as the wanted type, falls back to
 * the default constructor's value, so a saved string with fewer keys still loads. A string that
 * isn't a JSON object makes fromJson throw.
 */
package net.dallenor.app

import org.json.JSONObject

/**
 * All settings for the app, as one data class.
 */
data class Settings(
    val speakWith: String = "Automatic",     // Automatic / TalkBack / PhoneVoice
    val interruptOnNewText: Boolean = false,
    val stopSpeechOnSend: Boolean = true,    // stop when you send a message
    val skipDividers: Boolean = true,        // skip divider lines
    val voiceSpeed: Float = 1.0f,            // speech rate for the phone's voice
    val typingMode: String = "Automatic",
    val screenWidth: Int = 120,              // in characters
    val characterSet: String = "UTF-8",
    val tellServerScreenReader: Boolean = true,
    val historyLines: Int = 5000,            // in lines
    val confirmDisconnect: Boolean = true,
    val showSettingsHelp: Boolean = true,
    val lastHost: String = "",
    val lastPort: Int = 23,
) {
    fun toJson(): String = JSONObject().apply {
        put("speakWith", speakWith)
        put("interruptOnNewText", interruptOnNewText)
        put("stopSpeechOnSend", stopSpeechOnSend)
        put("skipDividers", skipDividers)
        // Kotlin won't widen a Float on its own, so it is turned into a Double here to match
        // optDouble in fromJson. For example, 1.1f is stored as 1.100000023841858 and read back as
        // 1.1f.
        put("voiceSpeed", voiceSpeed.toDouble())
        put("typingMode", typingMode)
        put("screenWidth", screenWidth)
        put("characterSet", characterSet)
        put("tellServerScreenReader", tellServerScreenReader)
        put("historyLines", historyLines)
        put("confirmDisconnect", confirmDisconnect)
        put("showSettingsHelp", showSettingsHelp)
        put("lastHost", lastHost)
        put("lastPort", lastPort)
    }.toString()

    companion object {
        fun fromJson(s: String): Settings {
            // A default instance supplies every fallback, so each default is defined only once, in
            // the constructor.
            val d = Settings()
            val j = JSONObject(s)
            // Each key here must be spelled exactly as in toJson. A renamed key silently loads its
            // default.
            return Settings(
                speakWith = j.optString("speakWith", d.speakWith),
                interruptOnNewText = j.optBoolean("interruptOnNewText", d.interruptOnNewText),
                stopSpeechOnSend = j.optBoolean("stopSpeechOnSend", d.stopSpeechOnSend),
                skipDividers = j.optBoolean("skipDividers", d.skipDividers),
                voiceSpeed = j.optDouble("voiceSpeed", d.voiceSpeed.toDouble()).toFloat(),
                typingMode = j.optString("typingMode", d.typingMode),
                screenWidth = j.optInt("screenWidth", d.screenWidth),
                characterSet = j.optString("characterSet", d.characterSet),
                tellServerScreenReader = j.optBoolean("tellServerScreenReader", d.tellServerScreenReader),
                historyLines = j.optInt("historyLines", d.historyLines),
                confirmDisconnect = j.optBoolean("confirmDisconnect", d.confirmDisconnect),
                showSettingsHelp = j.optBoolean("showSettingsHelp", d.showSettingsHelp),
                lastHost = j.optString("lastHost", d.lastHost),
                lastPort = j.optInt("lastPort", d.lastPort),
            )
        }
    }
}
