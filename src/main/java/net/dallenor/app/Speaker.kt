package net.dallenor.app

import android.content.Context
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import java.lang.ref.WeakReference

/**
 * The speech manager. It speaks the server's text either with the phone's own
 * text-to-speech (TTS) or by sending the text to the TalkBack screen reader, in
 * line with the SpeakWith setting.
 */
object Speaker {
    private lateinit var appContext: Context
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    // The terminal screen's view, once it appears; used to announce text to TalkBack.
    var screen: WeakReference<View>? = null

    val accessibility: AccessibilityManager
        get() = appContext.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

    /** Whether speech is routed to TalkBack rather than the phone's own voice. */
    fun usesTalkBack(): Boolean = when (SettingsStore.value.speakWith) {
        "TalkBack" -> true
        "PhoneVoice" -> false
        else -> accessibility.isEnabled && accessibility.isTouchExplorationEnabled
    }

    /** Name of the current mode, for the settings help note. */
    val currentName: String get() = if (usesTalkBack()) "TalkBack" else "the phone's voice"

    /** Speaks text. interrupt = true means throw away everything waiting to be said. */
    fun say(text: String, interrupt: Boolean) {
        // Blank lines are dropped, so whitespace-only output never triggers speech or an
        // interrupt.
        if (text.isBlank()) return
        if (usesTalkBack()) announce(text) else speak(text, interrupt)
    }

    /** Stops everything being spoken right now. */
    fun stop() {
        tts?.stop()
        // Also clears text queued before the engine was ready, so it is not spoken once init
        // finishes.
        synchronized(waiting) { waiting.clear() }
    }

    /** Re-reads settings that affect an utterance in progress. */
    fun settingsChanged() {
        tts?.setSpeechRate(SettingsStore.value.voiceSpeed)
    }

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /** The engine's init failed, so the next speech starts a new one. */
    private var ttsFailed = false
    private val waiting = ArrayList<String>()

    // Announce text to TalkBack. When the view is attached, its
    // announceForAccessibility is used; otherwise an announcement event is sent
    // through the accessibility manager.
    fun announce(text: String) {
        // With accessibility off, TalkBack-mode text is dropped, not queued.
        if (!accessibility.isEnabled) return
        val view = screen?.get()
        if (view != null && view.isAttachedToWindow) {
            @Suppress("DEPRECATION")
            view.post { view.announceForAccessibility(text) }
        } else {
            val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT).apply {
                className = javaClass.name
                packageName = appContext.packageName
                this.text.add(text)
            }
            accessibility.sendAccessibilityEvent(event)
        }
    }

    fun speak(text: String, interrupt: Boolean) {
        val engine = tts
        if (engine != null && ttsReady) {
            engine.speak(text, if (interrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, null)
            return
        }
        // Until the engine is ready, text waits here in order. An interrupt leaves only the newest
        // text. Readiness is checked again under the lock, so no text is added after the init
        // callback has taken the queue.
        val queued = synchronized(waiting) {
            if (!ttsReady) {
                if (interrupt) waiting.clear()
                waiting.add(text)
            }
            !ttsReady
        }
        if (!queued) return speak(text, interrupt)
        // The engine is created once, and again after a failed init. Its init callback arrives
        // later, asynchronously, or at once when no engine can be started.
        if (tts == null || ttsFailed) {
            tts?.shutdown()
            ttsFailed = false
            tts = TextToSpeech(appContext) { status ->
                ttsReady = (status == TextToSpeech.SUCCESS)
                ttsFailed = !ttsReady
                if (ttsReady) {
                    tts?.setSpeechRate(SettingsStore.value.voiceSpeed)
                    // Copy and clear under the lock, then speak outside it. Engine calls never
                    // hold the lock, and text added meanwhile is not lost.
                    val pending = synchronized(waiting) {
                        val copy = waiting.toList()
                        waiting.clear()
                        copy
                    }
                    // false keeps queued items from flushing one another. Any interrupt already
                    // trimmed the queue when it was added.
                    pending.forEach { speak(it, false) }
                } else {
                    // What waited for the failed engine is dropped.
                    synchronized(waiting) { waiting.clear() }
                }
            }
        }
    }
}
