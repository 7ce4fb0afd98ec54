/*
 * A terminal screen of a fixed size that interprets what a BBS or shell sends to an ANSI/VT100
 * terminal, so that output which moves the cursor around can be read by comparing rows.
 * Colours and every other escape sequence are swallowed, never shown.
 */
package net.dallenor.app

class VirtualScreen(private val width: Int, private val height: Int) {
    private val cells = Array(height) { CharArray(width) { ' ' } }
    var cursorRow = 0
        private set
    /** May equal width: the next printable character wraps first. */
    private var col = 0
    private var savedRow = 0
    private var savedCol = 0

    /** Set once the output positions the cursor or moves it up; line-by-line output never does. */
    var usesPositioning = false
        private set
    /** Set by a full clear; the reader resets it once it has read the screen. */
    var cleared = false

    /** Escape-sequence parsing, kept across calls since a sequence may be split across chunks. */
    private var state = State.TEXT
    private val params = StringBuilder()

    private enum class State { TEXT, ESC, CSI, OSC, CHARSET }

    fun rows(): Array<String> = Array(height) { String(cells[it]).trimEnd() }

    fun process(data: String) {
        for (c in data) when (state) {
            State.TEXT -> text(c)
            State.ESC -> escape(c)
            State.CSI -> if (c in '@'..'~') { state = State.TEXT; csi(c) } else params.append(c)
            // An operating system command ends with BEL or ESC \.
            State.OSC -> if (c == '\u0007') state = State.TEXT else if (c == '\u001b') state = State.ESC
            State.CHARSET -> state = State.TEXT
        }
    }

    private fun text(c: Char) {
        when (c) {
            '\u001b' -> state = State.ESC
            '\r' -> col = 0
            '\n' -> lineFeed()
            '\b' -> col = (col.coerceAtMost(width - 1) - 1).coerceAtLeast(0)
            '\t' -> col = ((col / 8 + 1) * 8).coerceAtMost(width - 1)
            else -> if (c >= ' ' && c != '\u007f' && c !in '\u0080'..'\u009f') {
                if (col >= width) { col = 0; lineFeed() }
                cells[cursorRow][col++] = c
            }
        }
    }

    private fun escape(c: Char) {
        state = State.TEXT
        when (c) {
            '[' -> { state = State.CSI; params.clear() }
            ']' -> state = State.OSC
            '(', ')' -> state = State.CHARSET
            '7' -> save()
            '8' -> restore()
            'c' -> { clear(0, height); cursorRow = 0; col = 0; cleared = true }
        }
    }

    private fun csi(final: Char) {
        val args = params.split(';').map { it.filter(Char::isDigit).toIntOrNull() }
        // Missing or zero counts and positions mean 1.
        fun arg(i: Int) = args.getOrNull(i)?.takeIf { it > 0 } ?: 1
        val mode = args.getOrNull(0) ?: 0
        when (final) {
            'H', 'f' -> { moveTo(arg(0) - 1, arg(1) - 1); usesPositioning = true }
            'd' -> { moveTo(arg(0) - 1, col); usesPositioning = true }
            'A' -> { moveTo(cursorRow - arg(0), col); usesPositioning = true }
            'B' -> moveTo(cursorRow + arg(0), col)
            'C' -> moveTo(cursorRow, col + arg(0))
            'D' -> moveTo(cursorRow, col.coerceAtMost(width - 1) - arg(0))
            'G' -> moveTo(cursorRow, arg(0) - 1)
            'J' -> when (mode) {
                0 -> { eraseLine(col, width); clear(cursorRow + 1, height) }
                1 -> { clear(0, cursorRow); eraseLine(0, col + 1) }
                // As ANSI.SYS does, which BBSes count on, a full clear also homes the cursor.
                else -> { clear(0, height); cursorRow = 0; col = 0; cleared = true }
            }
            'K' -> when (mode) {
                0 -> eraseLine(col, width)
                1 -> eraseLine(0, col + 1)
                else -> eraseLine(0, width)
            }
            's' -> save()
            'u' -> restore()
        }
    }

    private fun moveTo(row: Int, column: Int) {
        cursorRow = row.coerceIn(0, height - 1)
        col = column.coerceIn(0, width - 1)
    }

    private fun save() { savedRow = cursorRow; savedCol = col }
    private fun restore() { cursorRow = savedRow; col = savedCol }

    private fun lineFeed() {
        if (cursorRow < height - 1) { cursorRow++; return }
        // At the bottom the screen scrolls: the top row goes and a blank one comes in below.
        val top = cells[0]
        for (r in 0 until height - 1) cells[r] = cells[r + 1]
        top.fill(' ')
        cells[height - 1] = top
    }

    private fun clear(fromRow: Int, toRow: Int) {
        for (r in fromRow until toRow) cells[r].fill(' ')
    }

    private fun eraseLine(from: Int, to: Int) {
        cells[cursorRow].fill(' ', from.coerceIn(0, width), to.coerceIn(0, width))
    }

    companion object {
        /**
         * The rows of after that are new against before, top to bottom: not blank, and not rows
         * that only moved up because the screen scrolled. The cursor rows bound the scroll: a
         * screen scrolls only while the cursor is on the bottom row, where it stays, and output
         * that scrolled further than the row the cursor was on before has pushed every row written
         * before it off the top. Within that, the scroll is the shift that lines up the most rows.
         */
        fun findNewRows(before: Array<String>, beforeCursor: Int, after: Array<String>, afterCursor: Int): List<String> {
            fun matches(shift: Int) = after.indices.count { i ->
                after[i].isNotBlank() && after[i] == before.getOrNull(i + shift)
            }
            val maxShift = if (afterCursor == after.size - 1) beforeCursor.coerceIn(0, after.size - 1) else 0
            // maxBy keeps the first best, so without a better fit the screen did not scroll.
            val shift = (0..maxShift).maxBy { matches(it) }
            val rows = after.indices.map { VirtualScreenCompanionFindNewRowsR(it, after[it]) }
            return rows.filter { it.text.isNotBlank() && it.text != before.getOrNull(it.row + shift) }
                .map { it.text }
        }
    }
}
