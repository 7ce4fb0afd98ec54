package net.dallenor.app

/**
 * One line in the history, identified by its id.
 */
data class HistoryLine(val id: Long, val text: String)
