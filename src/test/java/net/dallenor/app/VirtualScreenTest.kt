/*
 * Tests of VirtualScreen, the grid that process writes text and escape sequences into, and of
 * findNewRows, which picks changed rows out of two snapshots.
 */
package net.dallenor.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VirtualScreenTest {
    @Test fun linesWrapAndScrollWithoutCountingAsPositioning() {
        val screen = VirtualScreen(5, 3)
        // On a 5 by 3 screen, abcdefg wraps to abcde and fg, xy follows, and the tab moves q to
        // column 4, so abcde scrolls off the top.
        screen.process("abcdefg\r\nxy\r\nz\tq")
        assertArrayEquals(arrayOf("fg", "xy", "z   q"), screen.rows())
        assertEquals(2, screen.cursorRow)
        assertFalse(screen.usesPositioning)
    }

    @Test fun cursorMovesEraseAndClear() {
        val screen = VirtualScreen(10, 3)
        screen.process("\u001b[31mred\u001b[0m\r\nline two\u001b[")
        // The ESC[ left at the end of the last call is finished by 1A here, so a split sequence
        // must be held; up one row, column 2 and erase to end of line leave r.
        screen.process("1A\u001b[2G\u001b[K\u001b]0;title\u0007")
        assertTrue(screen.usesPositioning)
        assertArrayEquals(arrayOf("r", "line two", ""), screen.rows())
        screen.process("\u001b[3;1Hend\u001b[2;1H\u001b[J")
        assertArrayEquals(arrayOf("r", "", ""), screen.rows())
        assertFalse(screen.cleared)
        // Only ESC[2J sets cleared, not the ESC[J before it, and top lands on the first row after
        // it.
        screen.process("\u001b[2Jtop")
        assertTrue(screen.cleared)
        assertArrayEquals(arrayOf("top", "", ""), screen.rows())
    }

    @Test fun newRowsLeaveOutBlankAndScrolledRows() {
        val before = arrayOf("a", "b", "a")
        // The cursor on the bottom row: the screen scrolled one row and "b" came in.
        assertEquals(listOf("b"), VirtualScreen.findNewRows(before, 2, arrayOf("b", "a", "b"), 2))
        // Cursor above the bottom: nothing scrolled, so every changed row is new.
        assertEquals(listOf("b", "a", "b"), VirtualScreen.findNewRows(before, 2, arrayOf("b", "a", "b"), 0))
        assertEquals(listOf("c"), VirtualScreen.findNewRows(before, 2, arrayOf("a", "", "c"), 0))
        assertEquals(listOf("x", "y"), VirtualScreen.findNewRows(emptyArray(), 0, arrayOf("x", " ", "y"), 2))
    }
}
