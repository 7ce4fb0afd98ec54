/*
 * Keeps the one current Settings in a StateFlow that observers can follow, and saves it as JSON
 * under "json" in the private "settings" preferences. init must run before change, since change
 * needs appContext. Before init, value is the default Settings.
 */
package net.dallenor.app

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Settings, saved to SharedPreferences. Every change takes effect at once. */
object SettingsStore {
    private lateinit var appContext: Context
    private val _state = MutableStateFlow(Settings())
    val state: StateFlow<Settings> = _state
    val value: Settings get() = _state.value

    fun init(context: Context) {
        appContext = context.applicationContext
        val json = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("json", null)
        // If nothing was saved, or the saved JSON can't be read, the store falls back to defaults
        // instead of failing.
        _state.value = json?.let { runCatching { Settings.fromJson(it) }.getOrNull() } ?: Settings()
    }

    fun change(block: (Settings) -> Settings) {
        val new = block(_state.value)
        _state.value = new
        appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putString("json", new.toJson()).apply()
    }
}
