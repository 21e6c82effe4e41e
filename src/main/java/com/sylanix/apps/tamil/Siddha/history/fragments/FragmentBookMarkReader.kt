/*
 * Lists the app's reader bookmarks each time the tab starts, and on a tap asks whether to open or
 * delete the bookmark at that position. Opening loads the book's data into the application before
 * the reader starts. Deleting edits the stored "~~"-joined records directly and then lists them
 * again.
 */
package com.sylanix.apps.tamil.Siddha.history.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.sylanix.apps.tamil.Siddha.history.BookReaderActivity
import com.sylanix.apps.tamil.Siddha.history.BookmarkActivity
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.ReaderApplication
import com.sylanix.apps.tamil.Siddha.history.askUser
import com.sylanix.apps.tamil.Siddha.history.view.BookMarkAdapter

/**
 * The "Reader Book" tab: the page bookmarks; one opens in the reader at its page with its
 * settings, or is deleted.
 */
class FragmentBookMarkReader : Fragment() {

    /**
     * Read on every use, so it is valid only while the fragment is attached to an activity.
     */
    private val app get() = requireActivity().application as ReaderApplication

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_bookmark, container, false)

    override fun onStart() {
        super.onStart()
        // Running in onStart rebuilds the list whenever the tab comes back, for example after the
        // reader closes.
        populateReaderBookMarks()
    }

    private fun populateReaderBookMarks() {
        val bookmarks = app.readerBookMarks
        requireView().findViewById<TextView>(R.id.bookmarks_not_available_text).visibility =
            if (bookmarks.isEmpty()) View.VISIBLE else View.GONE
        val list = requireView().findViewById<RecyclerView>(R.id.bookmarks_list_view)
        list.layoutManager = LinearLayoutManager(activity)
        // Each call builds a fresh adapter from the current bookmarks. The host must be a
        // BookmarkActivity, or the cast that follows throws.
        list.adapter = BookMarkAdapter(bookmarks, requireActivity(), ImageLoader.getInstance()) { position ->
            requireActivity().askUser("Please Select", "What do you want to do?",
                "Open" to { openReaderBookmark(position) },
                "Delete" to { deleteReaderBookmark(position) })
        }
        (activity as BookmarkActivity).adBannerVisibility()
    }

    private fun openReaderBookmark(position: Int) {
        val bookmark = app.readerBookMarks[position]
        // setBookData runs before startActivity, so its work is done before the reader starts.
        app.setBookData(bookmark.bookId)
        val intent = Intent(activity, BookReaderActivity::class.java)
        bookmark.setValuesToIntent(intent)
        startActivity(intent)
    }

    private fun deleteReaderBookmark(position: Int) {
        val prefs = requireActivity().getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        // Empty pieces are dropped, so an empty preference yields no records and a stray "~~" adds
        // none. For example, "a~~b~~c" with position 1 is saved as "a~~c".
        val records = prefs.getString("PrefReaderBookmarks", "")!!.split("~~").filter { it.isNotEmpty() }.toMutableList()
        records.removeAt(position)
        prefs.edit().putString("PrefReaderBookmarks", records.joinToString("~~")).apply()
        populateReaderBookMarks()
    }
}
