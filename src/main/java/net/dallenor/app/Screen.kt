package net.dallenor.app

/** The screens App switches between; every one but Main goes back to Main. */
enum class Screen { Main, Settings, WhatsNew, Manual, About }
