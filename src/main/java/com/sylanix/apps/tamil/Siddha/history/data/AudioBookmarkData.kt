/*
 * Holds one audio bookmark parsed from its "~"-separated record and turns it into the extras that
 * open the player there. ofRecord needs at least seven fields and ignores any past the seventh.
 * For example, "12~Book~3~Part~4~Chapter~65000" gives book 12, section 3 and chapter 4 at 65000
 * ms.
 */
package com.sylanix.apps.tamil.Siddha.history.data

import android.content.Intent
import com.sylanix.apps.tamil.Siddha.history.ReaderApplication

/**
 * An audio bookmark of "PrefAudioBookmarks": bookId~bookName~sectionId~sectionName~chapterId~chapterName~time.
 */
class AudioBookmarkData(
    val bookId: Int,
    val bookTitle: String,
    val sectionId: Int,
    val sectionTitle: String,
    val chapterId: Int,
    val chapterTitle: String,
    val timeInMilli: Long
) {
    /** Opens the player at this bookmark's chapter and time. */
    fun setValuesToIntent(intent: Intent) {
        intent.putExtra("MediaPlayerIntentFrom", ReaderApplication.AUDIO_BOOK_INTENT_FROM_BOOKMARK)
        intent.putExtra("BookId", bookId)
        intent.putExtra("SectionId", sectionId)
        intent.putExtra("ChapterId", chapterId)
        // The time goes in as an Int extra, so it has to be read back with getIntExtra.
        intent.putExtra("MediaPlayerLastPlayedTiming", timeInMilli.toInt())
    }

    companion object {
        /** Null for a record whose numbers do not read, such as one saved with no time. */
        fun ofRecord(record: String): AudioBookmarkData? {
            val f = record.split("~")
            if (f.size < 7) return null
            return AudioBookmarkData(
                f[0].toIntOrNull() ?: return null, f[1],
                f[2].toIntOrNull() ?: return null, f[3],
                f[4].toIntOrNull() ?: return null, f[5],
                f[6].toLongOrNull() ?: return null
            )
        }
    }
}
