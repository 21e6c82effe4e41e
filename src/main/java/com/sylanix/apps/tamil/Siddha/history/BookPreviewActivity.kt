/*
 * Shows the book held in the application's bookData and lets the user download it, all from
 * onCreate. The screen reads shared state from ReaderApplication and writes it back after a
 * download. The download button passes the archive name, id, size in bytes and URL to
 * downloadZipFile along with two callbacks. The first callback logs an event, disables the button,
 * updates the shelf, marks the book downloaded and offers to open BookReaderActivity. The second
 * callback only logs an event with a fail prefix.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.firebase.analytics.FirebaseAnalytics

class BookPreviewActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any other use; it is the shared store for bookData and adsRemoved.
     */
    lateinit var app: ReaderApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_preview)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        app = application as ReaderApplication

        // Store Toolbar setup
        findViewById<Toolbar>(R.id.book_preview_toolbar).title = ""

        val backIcon = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        val iconColor = ContextCompat.getColor(this, R.color.colorAccent)
        // BlendModeColorFilter exists only from API 29, so older devices use the PorterDuff
        // overload to get the same accent tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backIcon?.colorFilter = BlendModeColorFilter(iconColor, BlendMode.SRC_ATOP)
        } else {
            backIcon?.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        }

        findViewById<Toolbar>(R.id.book_preview_toolbar).navigationIcon = backIcon

        // Back Toolbar Button Listener
        findViewById<Toolbar>(R.id.book_preview_toolbar).setOnClickListener {
            this.finish()
        }

        // finish() does not stop onCreate, so the lines below still run; the null-safe let further
        // down is what keeps a null book away from the views.
        if (app.bookData == null) this.finish()

        if (!app.adsRemoved) {
            val banner: LinearLayout = findViewById(R.id.store_book_preview_ad_banner)
            showBanner(this, banner)
        }

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Read once and captured by the listeners below, so a later change to app.bookData does
        // not change which book is downloaded.
        val book = app.bookData

        book?.let {
            findViewById<TextView>(R.id.book_preview_title_text).text = it.title
            findViewById<TextView>(R.id.book_preview_author_text).text = it.author
            findViewById<TextView>(R.id.book_preview_publisher_text).text = "பதிவு: " + it.published
            findViewById<TextView>(R.id.book_preview_desc_text).text = it.desc
            findViewById<TextView>(R.id.book_preview_keywords_text).text = it.tags.joinToString(", ")
            findViewById<TextView>(R.id.book_preview_comments).text = it.comments.joinToString("\n\n")
            // downloadSize is shown as kilobytes here, which is why it is multiplied by 1024 for
            // the extraction size.
            findViewById<TextView>(R.id.book_preview_book_size).text = "${it.downloadSize}KB"

            val imageUrl = "https://books-cdn.example/books/store/tamil/${book.id}.png"
            val coverImageView = findViewById<ImageView>(R.id.book_preview_cover_img)
            showImage(this, imageUrl, coverImageView)

            findViewById<Button>(R.id.book_preview_download_btn).setOnClickListener {
                val fileName = "${book.id}.zip"
                val bookId = "${book.id}"
                // Converts kilobytes to bytes, for example 250 becomes 256000.
                val extractionSize = (book.downloadSize) * 1024
                val pleaseWaitMessage = getString(R.string.please_wait)
                val bookDownloadMessage = getString(R.string.book_download_message)
                val customUrl = "https://books-cdn.example/books/store/tamil/${book.id}.zip"
                downloadZipFile(this, fileName, bookId, extractionSize,
                    pleaseWaitMessage, bookDownloadMessage, true, customUrl,
                    {
                        sendFirebaseEvent(firebaseAnalytics, "download_${book.id}")
                        findViewById<Button>(R.id.book_preview_download_btn).text = "COMPLETED"
                        findViewById<Button>(R.id.book_preview_download_btn).isEnabled = false
                        updateShelf(app, book)
                        app.bookDownloaded(book.id)
                        showMessage(this, "பதிவிறக்கம் முடிந்தது", "புத்தக பதிவிறக்கம் வெற்றிகரமாக நிறைவுற்றது.", false) {
                            val intent = Intent(this, BookReaderActivity::class.java)
                            // With CLEAR_TOP, an existing reader instance in the task is reused
                            // and any activities above it are closed.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            intent.putExtra("BookId", book.id)
                            intent.putExtra("PageId", 0)
                            // When the launching intent carries IS_BOOK_PROMO, its section and
                            // chapter are used, each defaulting to 1. Otherwise the reader opens
                            // at section 1, chapter 1.
                            if (this.getIntent().getBooleanExtra("IS_BOOK_PROMO", false)) {
                                intent.putExtra("SectionId", this.getIntent().getIntExtra("SectionId", 1))
                                intent.putExtra("ChapterId", this.getIntent().getIntExtra("ChapterId", 1))
                            }
                            else {
                                intent.putExtra("SectionId", 1)
                                intent.putExtra("ChapterId", 1)
                            }
                            startActivity(intent)
                        }
                    },
                    {
                        sendFirebaseEvent(firebaseAnalytics, "download_fail_${book.id}")
                    }
                )
            }
        }
    }
}
