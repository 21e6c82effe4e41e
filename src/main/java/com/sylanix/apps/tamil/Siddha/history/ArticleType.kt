/*
 * Maps the integer codes of article rows and lists to enum constants and back.
 */
package com.sylanix.apps.tamil.Siddha.history

/**
 * Kinds of rows and lists of the articles section: 6 a tag, 7 a category, 8 a keyword search,
 * 9 an author, 11 an article, 13 and 14 category lists.
 */
enum class ArticleType(val value: Int) {
    Type6(6), Type7(7), Type8(8), Type9(9), Type11(11), Type13(13), Type14(14);

    companion object {
        /**
         * A linear search over the constants, so an unknown code gives null.
         */
        fun of(value: Int): ArticleType? = values().firstOrNull { it.value == value }
    }
}
