package net.dallenor.app

import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** The stand-in server from stubs/, started once for all tests, and what the tests share. */
object StandIn {
    private val process: Process by lazy {
        ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/MudServer.java", "0")
            .redirectErrorStream(true).start()
            .also { p -> Runtime.getRuntime().addShutdownHook(Thread { p.destroy() }) }
    }
    private val ports: List<Int> by lazy {
        Regex("\\d+").findAll(process.inputStream.bufferedReader().readLine()).map { it.value.toInt() }.toList().takeLast(2)
    }
    val mud get() = ports[0]
    val bbs get() = ports[1]

    /** Runs the main looper, as the phone would, until cond holds. */
    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; history: ${historyText()}" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** The history since the last connect. */
    fun historyText(): String {
        val lines = Session.history.map { it.text }
        return lines.drop(lines.indexOfLast { it.startsWith("Connected to") }.coerceAtLeast(0)).joinToString("\n")
    }

    /** Lets the voice settle: all pending timers run. */
    fun settle() {
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** The phone's voice, made ready as the engine would once it starts. */
    fun voice(): ShadowTextToSpeech {
        if (ReflectionHelpers.getField<TextToSpeech?>(Speaker, "tts") == null) Speaker.speak("Ready.", false)
        val shadow = shadowOf(ReflectionHelpers.getField<TextToSpeech>(Speaker, "tts"))
        shadow.onInitListener.onInit(TextToSpeech.SUCCESS)
        return shadow
    }

    /** What the voice says from now on, one utterance an entry. */
    fun spokenFrom(): () -> List<String> {
        val shadow = voice()
        val start = shadow.spokenTextList.size
        return { shadow.spokenTextList.drop(start) }
    }

    fun connect(port: Int, change: (Settings) -> Settings = { it }) {
        SettingsStore.change { change(Settings()) }
        Session.connect("127.0.0.1", port)
        waitUntil("connect") { Session.isConnected() }
    }

    fun send(command: String) {
        Session.setCommand(command)
        Session.send()
    }

    fun login(name: String = "bob") {
        waitUntil("name prompt") { historyText().endsWith("What is your name?") }
        send(name)
        waitUntil("password prompt") { Session.passwordMode }
        send("secret")
        waitUntil("welcome") { historyText().endsWith(">") }
        // The terminal type cycle may still be under way.
        settle()
    }
}
