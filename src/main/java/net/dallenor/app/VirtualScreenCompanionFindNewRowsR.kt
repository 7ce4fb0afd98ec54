package net.dallenor.app

/** A screen row index paired with its text. */
data class VirtualScreenCompanionFindNewRowsR(val row: Int, val text: String) {
    /**
     * Short form: row 3 with text "ok" prints as R(row=3, text=ok).
     */
    override fun toString(): String = "R(row=$row, text=$text)"
}
