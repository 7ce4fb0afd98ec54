package net.dallenor.app

/**
 * One entry in the main screen's options menu: a label and what picking it
 * does.
 */
data class MenuItem(val label: String, val run: () -> Unit)
