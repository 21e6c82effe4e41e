/*
 * Maps the stored integer codes 0 to 6 to reader background modes; of returns null for any other
 * code.
 */
package com.sylanix.apps.tamil.Siddha.history

/**
 * The reader's background modes, in the order of the settings dialog.
 */
enum class PageLayout(val value: Int) {
    Day(0), Night(1), Sepia(2), DarkGrey(3), LiteGrey(4), Green(5), ClassicPaper(6);

    companion object {
        fun of(value: Int): PageLayout? = values().firstOrNull { it.value == value }
    }
}
