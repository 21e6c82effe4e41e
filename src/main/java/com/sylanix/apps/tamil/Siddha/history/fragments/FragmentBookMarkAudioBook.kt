/*
 * Lists the user's audiobook bookmarks and lets each one be opened in the player or deleted. Every
 * onStart reads the bookmarks from the application object, fills the RecyclerView and toggles the
 * empty-state text, and routes each row click to an Open/Delete dialog. Opening launches the
 * player through a result launcher whose callback reloads the list on return. Deleting rewrites
 * the "~~"-separated string stored in shared preferences and then reloads. The inner ArrayAdapter
 * builds rows with a cached view holder and a minutes-or-seconds timing label.
 */
package com.sylanix.apps.tamil.Siddha.history.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.sylanix.apps.tamil.Siddha.history.AudioBookMediaPlayerActivity
import com.sylanix.apps.tamil.Siddha.history.BookmarkActivity
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.ReaderApplication
import com.sylanix.apps.tamil.Siddha.history.askUser
import com.sylanix.apps.tamil.Siddha.history.data.AudioBookmarkData
import com.sylanix.apps.tamil.Siddha.history.showImage
import com.sylanix.apps.tamil.Siddha.history.showMessage
import com.sylanix.apps.tamil.Siddha.history.view.BookMarkAdapter

class FragmentBookMarkAudioBook : Fragment() {

    private lateinit var app: ReaderApplication
    /**
     * Snapshot taken on each reload. Click positions from the list index into it, so it must match
     * the order the adapter was built from.
     */
    private lateinit var audioBookmarks: Array<AudioBookmarkData>

    private val imageLoader = ImageLoader.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_bookmark, container, false)
    }

    /**
     * Reloading here, not in onCreateView, refreshes the list every time the fragment becomes
     * visible again. app must be assigned first because populateAudioBookMarks reads it.
     */
    override fun onStart() {
        super.onStart()

        activity?.let {
            app = it.application as ReaderApplication

            populateAudioBookMarks()
        }
    }

    /**
     * Each dialog option captures the clicked position, which is only valid against the
     * audioBookmarks snapshot in effect when the row was shown.
     */
    private fun audioAskUser(position: Int) {
        activity?.let {
            it.askUser(
                "Please Select", "What do you want to do?",
                "Open" to {
                    openAudioBookmarks(position)
                },
                "Delete" to {
                    deleteAudioBookmarks(position)
                }
            )
        }
    }

    /**
     * Uses requireView, so it must only run once the view exists. onStart and the result callback
     * both come after onCreateView.
     */
    private fun populateAudioBookMarks() {
        audioBookmarks = app.audioBookMarks

        requireView().findViewById<TextView>(R.id.bookmarks_not_available_text).visibility =
            (if (audioBookmarks.isEmpty()) View.VISIBLE else View.GONE)

        // The adapter gets its own mutable copy of the array, so later edits to that list do not
        // touch audioBookmarks.
        requireView().findViewById<RecyclerView>(R.id.bookmarks_list_view).adapter = BookMarkAdapter(
            audioBookmarks.toMutableList(),
            requireActivity(),
            imageLoader,
        ){ position: Int ->
            audioAskUser(position)
        }

        requireView().findViewById<RecyclerView>(R.id.bookmarks_list_view).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.bookmarks_list_view).setHasFixedSize(true)

        (activity as BookmarkActivity).adBannerVisibility()
    }

    private fun openAudioBookmarks(position: Int) {
        // When offline, nothing is launched and only a message is shown.
        if (app.isDeviceOnline()) {
            // The application is given the book id before the player starts, and the bookmark's
            // fields travel in the intent.
            app.setAudioBookData(audioBookmarks[position].bookId)

            val intent = Intent(activity, AudioBookMediaPlayerActivity::class.java)
            audioBookmarks[position].setValuesToIntent(intent)
            startActivityForResult.launch(intent)
        } else {
            activity?.let {
                it.showMessage(
                    "Sorry!",
                    "Please check your internet connection!",
                ) {}
            }
        }
    }

    private class ViewHolder {
        lateinit var audioThumbnail: ImageView
        lateinit var audioTitleView: TextView
        lateinit var audioSectionView: TextView
        lateinit var audioChapterView: TextView
        lateinit var audioTimingView: TextView
    }

    /**
     * The row count follows audioBookmarks, so it must be initialised before the list asks for
     * views.
     */
    inner class AudioBookmarksAdapter : ArrayAdapter<String>(requireActivity(), R.layout.layout_audio_bookmark_item) {


        override fun getCount(): Int {
            return audioBookmarks.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val theBookmark: AudioBookmarkData = audioBookmarks[position]
            val holder: ViewHolder

            // View lookups run only for new rows. Recycled rows reuse the holder stored in the
            // tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.layout_audio_bookmark_item, parent, false)
                holder = ViewHolder()
                holder.audioThumbnail = convertView.findViewById(R.id.fragment_audio_book_thumbnail_img)
                holder.audioTitleView = convertView.findViewById<TextView>(R.id.fragment_audio_book_title)
                holder.audioSectionView = convertView.findViewById<TextView>(R.id.fragment_audio_section_title)
                holder.audioChapterView = convertView.findViewById<TextView>(R.id.fragment_audio_chapter_title)
                holder.audioTimingView = convertView.findViewById<TextView>(R.id.fragment_audio_timing)
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }

            activity?.let {
                it.showImage("https://cdn.bookstore.example/books/store/tamil/${theBookmark.bookId}.png", holder.audioThumbnail)
            }
            holder.audioTitleView.text = theBookmark.bookTitle
            holder.audioSectionView.text = theBookmark.sectionTitle
            holder.audioChapterView.text = theBookmark.chapterTitle
            // Below one minute this shows seconds, otherwise whole minutes with the seconds
            // dropped. For example, 45000 ms gives 0 minutes, so it shows 45000/1000%60 = "45
            // Secs", while 125000 ms shows "2 Mins".
            holder.audioTimingView.text = StringBuilder().append(if ((theBookmark.timeInMilli / (60 * 1000)) == 0L) theBookmark.timeInMilli / 1000 % 60 else theBookmark.timeInMilli / (60 * 1000)).append(if ((theBookmark.timeInMilli / (60 * 1000)) == 0L) " Secs" else " Mins").toString()
            return convertView!!
        }

    }

    /**
     * Registered in a property initializer so it exists before the fragment is created, as the
     * result API needs. The result itself is ignored and the list is simply reloaded.
     */
    private val startActivityForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        { it: ActivityResult? ->
            populateAudioBookMarks()
        }

    private fun deleteAudioBookmarks(position: Int) {
        val prefs = requireActivity().getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

        // A missing key yields an empty string, which splits into one empty entry, so only
        // position 0 is then in range.
        val prefsAudioBookmarks = prefs.getString("PrefAudioBookmarks", "")!!.trim()
        Log.e("WHILOGS", prefsAudioBookmarks)
        val separator = "~~"
        val splits = prefsAudioBookmarks.split(separator).toMutableList()
        // position must be below the number of stored entries, or this indexing throws.
        val bookmarkEntry: String = splits[position]

        // Remove the entry together with its neighbouring separator
        val remainingBookmarks = if (audioBookmarks.size > 1) {
            // Only the entry at the position goes, so "a~~b~~c" becomes "b~~c" for position 0 and
            // "a~~b" for position 2, even where another entry holds its text. This assumes the
            // stored order matches the indices in audioBookmarks.
            splits.filterIndexed { index, _ -> index != position }.joinToString(separator)
        } else {
            // A single entry has no separator, so only the entry itself is removed, leaving an
            // empty string.
            prefsAudioBookmarks.replace(bookmarkEntry, "", true)
        }

        // apply() saves in the background and does not report failure.
        val editor = prefs.edit()
        editor.putString("PrefAudioBookmarks", remainingBookmarks)
        editor.apply()

        activity?.let {
            it.showMessage(
                "Bookmarks",
                "The Audio has been deleted from your favorites list."
            ) {}
        }
        // Reloading rebuilds the adapter so the positions used by later clicks line up with the
        // new list.
        populateAudioBookMarks()
    }

}
