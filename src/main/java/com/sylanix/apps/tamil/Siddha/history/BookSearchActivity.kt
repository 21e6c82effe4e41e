/*
 * Searches every section file of one book for a keyword and lists the matching lines, then opens
 * the reader at the chapter the user taps. onCreate reads the book id and keyword from the intent
 * and styles the toolbar, then posts the scan to the main looper. The scan fills searches, and
 * only after that are the ad banner and SearchResultsAdapter set up, since both read searches. The
 * adapter draws each row straight from searches through a ViewHolder cached on the row.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.sylanix.apps.tamil.Siddha.history.data.BookSearchData

import java.io.File
import java.io.FileInputStream
import java.util.Locale

class BookSearchActivity : AppCompatActivity()
{

	private lateinit var app : ReaderApplication

	private var bookId = -1

	/**
	 * Filled once by the posted scan in onCreate; adBannerVisibility and SearchResultsAdapter read
	 * it, so neither may run before that assignment.
	 */
	private lateinit var searches : Array<BookSearchData>

	@SuppressLint("SetTextI18n")
	override fun onCreate(savedInstanceState : Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_book_search)

		app = application as ReaderApplication

		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

		// Falls back to -1 when the extra is absent; the value selects the metadata to load and
		// whether section files come from assets or the files directory.
		bookId = intent.getIntExtra("BOOK_ID", -1)

		var keyword = intent.getStringExtra("KEYWORD")
		val color = ContextCompat.getColor(this, R.color.colorAccent)

		findViewById<Toolbar>(R.id.book_search_toolbar).title = "Results for '$keyword'"
		findViewById<Toolbar>(R.id.book_search_toolbar).setTitleTextColor(color)
		var imgBack = ContextCompat.getDrawable(this, R.drawable.btn_back_material)

		// BlendModeColorFilter exists only from API 29, so older devices tint the back arrow with
		// the PorterDuff overload instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			imgBack?.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
		}
		else
		{
			imgBack?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
		}
		findViewById<Toolbar>(R.id.book_search_toolbar).navigationIcon = imgBack

		findViewById<Toolbar>(R.id.book_search_toolbar).setOnClickListener {
			this.finish()
		}

		// The list shows this text view in place of rows whenever the adapter count is 0.
		findViewById<ListView>(R.id.book_search_list).emptyView = findViewById(R.id.book_search_not_available_text)


		// The scan is posted as a message on the main looper, so it runs after onCreate returns
		// but still on the main thread.
		Handler(Looper.getMainLooper()).post {

			val book = app.loadBookMeta(bookId)

			val searchResult = ArrayList<BookSearchData>()

			if (book != null)
			{
				for (section in book.sections)
				{
					// Reset for each section, so lines before any chapter marker count as chapter
					// 1.
					var chapterIndex = 1

					// Keeps results to the first matching line of each chapter; it is cleared at
					// every chapter marker.
					var isResultAdded = false

					// the packaged book is read from assets, the others from the downloaded files
					var stream = if(bookId == ReaderApplication.PACKAGED_BOOK_ID){
						assets.open("section" + section.id + ".bml")
					}else{
						FileInputStream(File(this.filesDir.absolutePath+"/$bookId/section" + section.id + ".bml"))
					}
					stream.bufferedReader().forEachLine { lineContent ->

						if(lineContent.contains("~~chapter~~"))
						{
							// A marker line such as ~~chapter~~3 splits into an empty piece,
							// chapter and 3, so the third piece becomes the 1-based chapter
							// number.
							chapterIndex = lineContent.split("~~")[2].toInt()
							isResultAdded = false
						}
						else if(!isResultAdded && !lineContent.startsWith("~~") && lineContent.isNotEmpty()){
							// Only the line is lowercased, using the default locale; the keyword
							// is compared exactly as received.
							val match = lineContent.lowercase(Locale.getDefault()).contains(keyword!!)
							if(match)
							{
								isResultAdded = true
								// chapterIndex is 1-based, so chapter 3 takes its title from
								// chapters[2].
								searchResult.add(
										BookSearchData(
												section.title, section.chapters[chapterIndex - 1],
												lineContent.trim(), section.id, chapterIndex
										)
								)
							}
						}

					}

				}
			}

			searches = searchResult.toTypedArray()

			// Runs after searches is assigned, because the banner decision depends on whether any
			// result exists.
			adBannerVisibility()

			if (searches.isEmpty())
			{
				findViewById<TextView>(R.id.book_search_not_available_text).text = "No results found!.."
			}

			findViewById<ListView>(R.id.book_search_list).adapter = SearchResultsAdapter()
			// Passes the section id and the 1-based chapter number to the reader, starting at page
			// 0; the book id goes under a different key from the one this activity received.
			findViewById<ListView>(R.id.book_search_list).setOnItemClickListener { parent, view, position, id ->

				val data = searches[position]
				val intent = Intent(this, BookReaderActivity::class.java)
				intent.putExtra("BookId", bookId)
				intent.putExtra("SectionId", data.sectionIndex)
				intent.putExtra("ChapterId", data.chapterIndex)
				intent.putExtra("PageId", 0)
				startActivity(intent)

			}

		}

	}

	private fun adBannerVisibility()
	{
		// The banner appears only when ads are enabled and there is at least one result; otherwise
		// its container is removed from the layout.
		if(!app.adsRemoved && searches.isNotEmpty())
		{
			val layout = findViewById<LinearLayout>(R.id.store_book_search_ad_banner)
			showBanner(this,layout)
		}else{
			findViewById<LinearLayout>(R.id.store_book_search_ad_banner).visibility = View.GONE
		}
	}

	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
	 * lookups.
	 */
	private class ViewHolder {
		lateinit var thumbnail : ImageView
		lateinit var sectionView : TextView
		lateinit var chapterView : TextView
		lateinit var contentView : TextView
		lateinit var layoutReadHeard : ConstraintLayout
	}

	/**
	 * Holds no items of its own; getCount and getView take everything from searches by position.
	 */
	private inner class SearchResultsAdapter  : ArrayAdapter<String>(
			this@BookSearchActivity,
			R.layout.layout_book_list_item)
	{

		override fun getCount(): Int {
			return searches.size
		}

		override fun getView(position : Int, convertView : View?, parent : ViewGroup) : View
		{
			val data = searches[position]

			var view: View
			var holder : ViewHolder

			// A null convertView means a fresh row, so it is inflated and given a new holder;
			// otherwise the holder stored in its tag is reused.
			if (convertView == null)
			{
				view = this@BookSearchActivity.layoutInflater.inflate(R.layout.layout_book_list_item, parent, false)

				holder = ViewHolder()
				holder.thumbnail = view.findViewById(R.id.fragment_book_thumbnail_img)
				holder.sectionView = view.findViewById(R.id.fragment_section_title)
				holder.chapterView = view.findViewById(R.id.fragment_chapter_title)
				holder.contentView = view.findViewById(R.id.fragment_book_content)
				holder.layoutReadHeard = view.findViewById(R.id.fragment_book_read_heard)
				view.tag = holder
			}
			else
			{
				view = convertView
				holder = convertView.tag as ViewHolder
			}

			// The book-list row layout is trimmed here: the read/heard block is hidden and the
			// excerpt is capped at four lines.
			holder.layoutReadHeard.visibility = View.GONE
			holder.contentView.maxLines = 4

			// Every row shows the same thumbnail, built from bookId alone.
			showImage(this@BookSearchActivity,"https://cdn.books.example/books/store/tamil/" + bookId + ".png",holder.thumbnail)
			holder.sectionView.text = data.sectionTitle
			holder.chapterView.text = data.chapterTitle
			holder.contentView.text = data.lineContent

			return view
		}
	}


}
