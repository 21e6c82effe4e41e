/*
 * Binds a mixed list of AudioBookmarkData rows (type 1, audio layout) and other rows (type 0, book
 * list layout). Each row's cover comes from Universal Image Loader by book id. The shared
 * ImageLoader is given a default configuration here if nothing has initialised it yet. Taps pass
 * the row's adapter position at tap time to onClick.
 */
package com.sylanix.apps.tamil.Siddha.history.view

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.data.AudioBookmarkData
import com.sylanix.apps.tamil.Siddha.history.data.ReaderBookmarkData

/**
 * The rows of the Bookmarks screen: page bookmarks (book cover, section, chapter and the page's
 * first words) or audio bookmarks (cover, book, section, chapter and time). A tap hands on the
 * row's position.
 */
class BookMarkAdapter(
    private val bookmarks: List<Any>,
    private val activity: Activity,
    private val imageLoader: ImageLoader,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<BookMarkAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    init {
        /**
         * The loader is initialised only once, so later adapters reuse its existing configuration.
         */
        if (!imageLoader.isInited) imageLoader.init(ImageLoaderConfiguration.Builder(activity.applicationContext).build())
    }

    /**
     * Anything that is not an audio bookmark uses the book list layout; only ReaderBookmarkData
     * rows fill it.
     */
    override fun getItemViewType(position: Int) = if (bookmarks[position] is AudioBookmarkData) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = if (viewType == 1) R.layout.layout_audio_bookmark_item else R.layout.layout_book_list_item
        val holder = Holder(activity.layoutInflater.inflate(layout, parent, false))
        // The position is read when the tap happens, not when the row is bound.
        holder.itemView.setOnClickListener { onClick(holder.adapterPosition) }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.itemView
        when (val bookmark = bookmarks[position]) {
            is AudioBookmarkData -> {
                imageLoader.displayImage(coverUrl(bookmark.bookId), view.findViewById<ImageView>(R.id.fragment_audio_book_thumbnail_img))
                view.findViewById<TextView>(R.id.fragment_audio_book_title).text = bookmark.bookTitle
                view.findViewById<TextView>(R.id.fragment_audio_section_title).text = bookmark.sectionTitle
                view.findViewById<TextView>(R.id.fragment_audio_chapter_title).text = bookmark.chapterTitle
                // Under a minute the time shows seconds, otherwise whole minutes rounded down:
                // 45000 gives "45 Secs" and 125000 gives "2 Mins".
                val minutes = bookmark.timeInMilli / 60000
                view.findViewById<TextView>(R.id.fragment_audio_timing).text =
                    if (minutes == 0L) "${bookmark.timeInMilli / 1000 % 60} Secs" else "$minutes Mins"
            }
            is ReaderBookmarkData -> {
                imageLoader.displayImage(coverUrl(bookmark.bookId), view.findViewById<ImageView>(R.id.fragment_book_thumbnail_img))
                view.findViewById<TextView>(R.id.fragment_section_title).text = bookmark.sectionTitle
                view.findViewById<TextView>(R.id.fragment_chapter_title).text = bookmark.chapterTitle
                view.findViewById<TextView>(R.id.fragment_book_content).text = bookmark.content
                // The book list layout's read or heard marker does not apply to bookmarks, so it
                // is hidden.
                view.findViewById<View>(R.id.fragment_book_read_heard).visibility = View.GONE
            }
        }
    }

    override fun getItemCount() = bookmarks.size

    /**
     * The cover is the book id with ".png" on the store image host.
     */
    private fun coverUrl(bookId: Int) = "https://cdn.bookstore.example/books/store/tamil/$bookId.png"
}
