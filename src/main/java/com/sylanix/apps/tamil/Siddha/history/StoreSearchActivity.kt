/*
 * Shows the store books that match a search keyword passed in the launching intent, as a scrolling
 * list with an optional ad banner. onCreate asks the application for the matching books, stores
 * them in the books array, and then wires the toolbar and list. The list adapter reads that same
 * array, and each row's view holder turns taps into row indexes. Those indexes flow back into
 * onReadBookClicked, onListenBookClicked or onBookClicked, which look the book up in books again
 * and start the reader, preview or audio player screen.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.Siddha.history.data.BookData
import com.sylanix.apps.tamil.Siddha.history.data.ReaderBookmarkData

class StoreSearchActivity : AppCompatActivity() {

    /**
     * One process-wide loader instance is shared by every row; it is set up in onCreate before the
     * list can bind any rows.
     */
    private val imageLoader: ImageLoader = ImageLoader.getInstance()

    private lateinit var app: ReaderApplication
    /**
     * Filled once in onCreate and never reassigned. The adapter and all click handlers index into
     * it by adapter position.
     */
    private lateinit var books: Array<BookData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_search)

        app = application as ReaderApplication
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // The launching intent must supply KEYWORD. A missing extra makes the non-null assertion
        // throw and ends onCreate.
        val searchKeyword: String = intent.getStringExtra("KEYWORD")!!

        books = app.searchStore(searchKeyword)
        // The banner is requested only when ads are still enabled and at least one book matched.
        // The visibility set at the end of onCreate also hides the banner container when the
        // result is empty.
        if (!app.adsRemoved) {
            if (books.isNotEmpty()) {
                val regularAdBannerLayout =
                    findViewById<LinearLayout>(R.id.store_search_ad_banner)
                showBanner(this, regularAdBannerLayout)
            }
        }

        // The loader is a singleton that may already be set up by another screen, so it is
        // initialised only on first use.
        if (!imageLoader.isInited) {
            val imageLoaderConfig = ImageLoaderConfiguration.Builder(this).build()
            imageLoader.init(imageLoaderConfig)
        }

        val pageTitle = "Results for '$searchKeyword'"

        val context: Context = this@StoreSearchActivity
        val accentColor = ContextCompat.getColor(context, R.color.colorAccent)
        findViewById<Toolbar>(R.id.book_store_search_toolbar).title = pageTitle
        findViewById<Toolbar>(R.id.book_store_search_toolbar).setTitleTextColor(accentColor)

        val backIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.btn_back_material)
        // BlendModeColorFilter exists only from API 29. Older devices tint the icon through the
        // PorterDuff overload instead, with the same SRC_ATOP accent tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backIcon?.colorFilter =
                BlendModeColorFilter(accentColor, BlendMode.SRC_ATOP)
        } else {
            backIcon?.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
        }
        findViewById<Toolbar>(R.id.book_store_search_toolbar).navigationIcon = backIcon
        // The listener sits on the whole toolbar, not only the navigation icon, so a tap anywhere
        // on the bar closes this screen.
        findViewById<Toolbar>(R.id.book_store_search_toolbar).setOnClickListener {
            this.finish()
        }

        // The adapter is an inner class that reads books directly. For that reason the array must
        // be assigned above, before the list is attached.
        findViewById<RecyclerView>(R.id.book_store_search_list).adapter =
            BookSearchListAdapter(::onReadBookClicked, ::onListenBookClicked, ::onBookClicked)

        findViewById<RecyclerView>(R.id.book_store_search_list).layoutManager =
            LinearLayoutManager(context)

        // The result array does not change after onCreate, so the list size stays fixed.
        findViewById<RecyclerView>(R.id.book_store_search_list).setHasFixedSize(true)

        findViewById<TextView>(R.id.book_store_search_not_available_text).visibility =
            if (books.isEmpty()) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.store_search_ad_banner).visibility =
            if (books.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Audio books let the user choose between reading and listening. Every other book goes
     * straight to reading.
     */
    private fun onBookClicked(itemIndex: Int) {
        if (books[itemIndex].isAudioBook) {
            askUser(
                this,
                "Please select",
                "Please select",
                Pair("Read", { onReadBookClicked(itemIndex) }),
                Pair("Listen", { onListenBookClicked(itemIndex) }),
                false
            )
        } else {
            onReadBookClicked(itemIndex)
        }
    }

    /**
     * Opens the full reader when the book's id is in the shelf, and the preview screen otherwise.
     * A matching shelf bookmark, if one exists, is copied into the intent so reading can resume.
     */
    private fun onReadBookClicked(itemIndex: Int) {

        // The selected book is handed to the application before the next screen starts.
        app.setBookData(books[itemIndex])

        val intent = Intent(
            this,
            if (app.shelfBookIds.contains(books[itemIndex].id))
                BookReaderActivity::class.java
            else
                BookPreviewActivity::class.java
        )
        var bookmarkData: ReaderBookmarkData? = null
        // The first shelf entry whose bookId matches is used, and any later duplicates are
        // ignored.
        for (readerBookmarks in app.shelfBooks) {
            if (readerBookmarks.bookId == books[itemIndex].id) {
                bookmarkData = readerBookmarks
                break
            }
        }

        if (bookmarkData != null) {
            bookmarkData.setValuesToIntent(intent)
        }

        startActivity(intent)
    }

    /**
     * The player is launched only when the device reports a connection. Otherwise a message dialog
     * is shown and nothing starts.
     */
    private fun onListenBookClicked(itemIndex: Int) {
        if (app.isDeviceOnline()) {
            val newIntent = Intent(this, AudioBookMediaPlayerActivity::class.java)
            app.setAudioBookData(books[itemIndex])
            newIntent.putExtra("BookId", books[itemIndex].id)
            // This tells the player screen where it was opened from, using the application's
            // launch flag.
            newIntent.putExtra("MediaPlayerIntentFrom", app.audioBookIntentFromLaunch)
            this.startActivity(newIntent)
        } else {
            runOnUiThread {
                showMessage(
                    this,
                    "Sorry!",
                    "Please check your internet connection!",
                    false,
                    { })
            }
        }
    }

    /**
     * The three callbacks are passed unchanged to every view holder it creates.
     */
    private inner class BookSearchListAdapter(
        val readBookClicked: (Int) -> Unit,
        val listenBookClicked: (Int) -> Unit,
        val bookClicked: (Int) -> Unit
    ) :
        RecyclerView.Adapter<StoreSearchViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreSearchViewHolder {
            return StoreSearchViewHolder(
                LayoutInflater.from(this@StoreSearchActivity)
                    .inflate(R.layout.layout_book_list_item, parent, false),
                this@StoreSearchActivity,
                readBookClicked,
                listenBookClicked,
                bookClicked
            )
        }

        override fun onBindViewHolder(bookSearchViewHolder: StoreSearchViewHolder, position: Int) {
            val item = books[position]
            bookSearchViewHolder.setData(
                item,
                imageLoader
            )
        }

        override fun getItemCount(): Int {
            return books.size
        }
    }

    /**
     * This is a nested class rather than an inner one, so it receives the context and callbacks
     * through its constructor instead of reaching the activity.
     */
    class StoreSearchViewHolder(
        rootView: View,
        val context: Context,
        val readBookClicked: (Int) -> Unit,
        listenBookClicked: (Int) -> Unit,
        bookClicked: (Int) -> Unit
    ) :
        RecyclerView.ViewHolder(rootView) {

        var thumbnail: ImageView
        var titleTextView: TextView
        var authorTextView: TextView
        var descTextView: TextView
        var readHearLayout: ConstraintLayout
        var listenButton: Button
        var readButton: Button

        init {
            thumbnail = rootView.findViewById(R.id.fragment_book_thumbnail_img)
            titleTextView = rootView.findViewById(R.id.fragment_section_title)
            authorTextView = rootView.findViewById(R.id.fragment_chapter_title)
            descTextView = rootView.findViewById(R.id.fragment_book_content)
            readHearLayout = rootView.findViewById(R.id.fragment_book_read_heard)
            listenButton = rootView.findViewById(R.id.fragment_book_hear_btn)
            readButton = rootView.findViewById(R.id.fragment_book_read_btn)

            // Each control reports its own callback: the listen and read buttons, and the whole
            // row for the general book tap.
            listenButton.setOnClickListener { performOnClick(listenButton, listenBookClicked) }

            readButton.setOnClickListener { performOnClick(readButton, readBookClicked) }
            rootView.setOnClickListener { performOnClick(rootView, bookClicked) }
        }

        /**
         * Plays the click animation on the tapped view and calls the callback only when the
         * animation ends. The row position is read at that moment, not at the moment of the tap.
         */
        fun performOnClick(view: View, clickedEvent: (position: Int) -> Unit) {
            val animation: Animation = AnimationUtils.loadAnimation(
                context,
                R.anim.button_click
            )
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {

                }

                override fun onAnimationRepeat(animation: Animation?) {

                }

                override fun onAnimationEnd(animation: Animation?) {
                    clickedEvent(adapterPosition)
                }
            })

            view.startAnimation(animation)
        }

        /**
         * Binds one book to the row, reusing views that may still hold another book's state.
         */
        fun setData(bookData: BookData, imageLoader: ImageLoader) {
            titleTextView.text = bookData.title
            descTextView.text = bookData.desc

            authorTextView.text = "மதி செல்வன்"

            // For audio books the read and listen buttons are shown and the description is cut to
            // 2 lines. Other books hide the buttons and allow 4 lines.
            if (bookData.isAudioBook) {
                readHearLayout.visibility = View.VISIBLE
                descTextView.maxLines = 2
            } else {
                readHearLayout.visibility = View.GONE
                descTextView.maxLines = 4
            }
            authorTextView.text = bookData.author

            // The thumbnail address is built only from the book id. For example, an id of 12
            // points to an image named 12.png.
            val bookUrl = "https://cdn.example/books/store/tamil/${bookData.id}.png"

            imageLoader.displayImage(bookUrl, thumbnail)
        }


    }
}
