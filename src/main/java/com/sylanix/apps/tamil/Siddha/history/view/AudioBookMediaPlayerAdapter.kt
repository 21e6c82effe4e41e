/*
 * Binds a mixed list in which SectionMeta items become header rows (type 0) and every other item
 * is treated as ChapterData (type 1). The playing mark is read from the shared current section and
 * chapter ids at bind time, so the list must be rebound for the mark to move. The position handed
 * to the delegate is the index in this mixed list, headers included.
 */
package com.sylanix.apps.tamil.Siddha.history.view

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.currentPlayingChapterId
import com.sylanix.apps.tamil.Siddha.history.currentPlayingSectionId
import com.sylanix.apps.tamil.Siddha.history.data.ChapterData
import com.sylanix.apps.tamil.Siddha.history.data.SectionMeta
import com.sylanix.apps.tamil.Siddha.history.delegates.AudioBookMediaPlayerChapterDelegate
import com.sylanix.apps.tamil.Siddha.history.milliSecondsToMinutesAndSeconds

/**
 * The player's chapter list: a header row per section and a row per chapter with its duration;
 * the playing chapter is marked. A tap on a chapter with audio hands on its position.
 */
class AudioBookMediaPlayerAdapter(
    private val chapters: List<Any>,
    private val chapterDelegate: AudioBookMediaPlayerChapterDelegate,
    private val context: Context
) : RecyclerView.Adapter<AudioBookMediaPlayerAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Any item that is not a SectionMeta is taken as a chapter row.
     */
    override fun getItemViewType(position: Int) = if (chapters[position] is SectionMeta) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = if (viewType == 0) R.layout.layout_audio_section_item else R.layout.layout_audio_chapter_item
        val holder = Holder(LayoutInflater.from(context).inflate(layout, parent, false))
        // The listener is attached once per holder and reads adapterPosition at tap time, so it
        // stays correct after rebinding. Chapters with no audio ignore taps.
        if (viewType == 1) holder.itemView.setOnClickListener {
            val chapter = chapters[holder.adapterPosition] as ChapterData
            if (chapter.chapterDuration > 0) chapterDelegate.onClickChapter(holder.adapterPosition)
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.itemView
        when (val row = chapters[position]) {
            is SectionMeta -> view.findViewById<TextView>(R.id.audio_section_title_txt).text = row.title
            is ChapterData -> {
                // A chapter counts as playing only when both its section id and chapter id match.
                val playing = row.sectionId == currentPlayingSectionId && row.chapterId == currentPlayingChapterId
                view.findViewById<TextView>(R.id.audio_chapter_title_txt).apply {
                    text = row.chapterName
                    setTypeface(null, if (playing) Typeface.BOLD else Typeface.NORMAL)
                }
                // Chapters without audio show "-" instead of a time.
                view.findViewById<TextView>(R.id.audio_chapter_duration_txt).text =
                    if (row.chapterDuration > 0) milliSecondsToMinutesAndSeconds(row.chapterDuration) else "-"
                // INVISIBLE keeps the icon's space, so every chapter row keeps the same layout.
                view.findViewById<View>(R.id.audio_chapter_playing_img).visibility = if (playing) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    override fun getItemCount() = chapters.size
}
