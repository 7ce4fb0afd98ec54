package net.dallenor.app

/** One line of a text screen: a heading, or a paragraph under it. */
sealed class TextLine {
    data class Heading(val text: String) : TextLine()
    data class Paragraph(val text: String) : TextLine()
}
