/*
 * Builds plain text screens: readAsset loads a bundled file, lines sorts it into headings and
 * paragraphs, and TextFileScreen shows them as list items, reading the file again only when its
 * path changes. AboutScreen shows the installed version name.
 */
package net.dallenor.app

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.io.IOException

/** Version name of the installed package, or "unknown". */
fun appVersionName(context: Context): String =
    try {
        // API 33 and newer need the flags-object overload, and older releases only have the
        // int-flag one; both paths ask for no extra flags.
        val info = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            context.packageManager.getPackageInfo(
                context.packageName, PackageManager.PackageInfoFlags.of(0))
        else
            @Suppress("DEPRECATION") context.packageManager.getPackageInfo(context.packageName, 0)
        // A null versionName falls back to the same text as a missing package.
        info.versionName ?: "unknown"
    } catch (e: PackageManager.NameNotFoundException) { "unknown" }

/** Read a bundled asset as text; empty string if missing. */
fun readAsset(context: Context, path: String): String = try {
    // A leading byte order mark is removed so it does not stick to the first line, and use closes
    // the stream even if reading fails.
    context.assets.open(path).bufferedReader().use { it.readText().removePrefix("\uFEFF") }
} catch (e: IOException) { "" }

/** Classify non-blank lines into headings and paragraphs, dropping the first one. */
fun lines(text: String): List<TextLine> =
    text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        .drop(1)
        .map { line ->
            val isHeading = line.any { it.isLetter() } && line == line.uppercase() ||
                (line.length < 60 && !line.startsWith("- ") && !line.endsWith(".") &&
                    !line.endsWith(":"))
            // By precedence this is (has a letter and is all uppercase) or (under 60 chars, no "-
            // " and no closing period or colon). So "Getting started" is a heading, and "- Tap
            // send." is a paragraph shown as "Tap send.".
            if (isHeading) TextLine.Heading(line) else TextLine.Paragraph(line.removePrefix("- "))
        }

@Composable
fun TextFileScreen(title: String, assetPath: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val content = remember(assetPath) { lines(readAsset(context, assetPath)) }
    ListScreen(title, onBack, footer = { OkFooter(onBack) }) {
        for (line in content) {
            item {
                when (line) {
                    is TextLine.Heading -> Heading(line.text)
                    is TextLine.Paragraph -> BodyText(line.text)
                }
            }
        }
    }
}

@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    ListScreen("About", onBack) { item {
        BodyText("DalleNor version ${appVersionName(context)}")
        BodyText("by Alex Example")
        BodyText("A telnet client made for TalkBack, for MUDs and BBSes. " +
            "New text from the server is spoken once, and never read again by itself.")
        BodyText("Speaking with: ${Speaker.currentName}.")
    } }
}
