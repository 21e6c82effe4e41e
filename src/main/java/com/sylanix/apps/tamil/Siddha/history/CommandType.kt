package com.sylanix.apps.tamil.Siddha.history

/**
 * Kinds of lines of a section file: "~~title~~", "~~heading~~" and "~~image~~" directives, and
 * plain text, which is a paragraph.
 */
enum class CommandType { Title, Heading, Image, Paragraph }
