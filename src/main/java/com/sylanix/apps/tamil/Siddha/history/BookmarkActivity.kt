/*
 * Shows the bookmarks in two swipeable tabs, one for reader books and one for audio books, under a
 * toolbar that closes the screen when tapped. onCreate styles the toolbar, attaches
 * BookmarkViewPagerAdapter to the pager and links the pager to the tab strip through
 * TabLayoutMediator, which labels tab 0 Reader Book and tab 1 Audio Book. adBannerVisibility is
 * public and uses isAdViewShowing so that repeated calls invoke showBanner only once until the
 * banner is hidden again.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.sylanix.apps.tamil.Siddha.history.fragments.FragmentBookMarkAudioBook
import com.sylanix.apps.tamil.Siddha.history.fragments.FragmentBookMarkReader

class BookmarkActivity : AppCompatActivity() {

    private lateinit var app : ReaderApplication
    private lateinit var viewPagerAdapter : BookmarkViewPagerAdapter
	/**
	 * True once showBanner has run for the current showing, and reset to false whenever the banner
	 * is hidden.
	 */
	private var isAdViewShowing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmark)
        app = application as ReaderApplication

		// Runs before the pager is built and reads the bookmark lists held by app.
		adBannerVisibility()

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        val color = ContextCompat.getColor(this, R.color.colorAccent)
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.bookmarks_toolbar).setTitle("Bookmarks")
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.bookmarks_toolbar).setTitleTextColor(color)
        val imgBack = ContextCompat.getDrawable(this, R.drawable.btn_back_material)

        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q)
        {
            imgBack?.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        }
        else
        {
            imgBack?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.bookmarks_toolbar).navigationIcon = imgBack
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.bookmarks_toolbar).setOnClickListener {
            this.finish()
        }

        viewPagerAdapter = BookmarkViewPagerAdapter(this)
        findViewById<ViewPager2>(R.id.view_book_mark_view_pager).adapter = viewPagerAdapter

        TabLayoutMediator(
                findViewById<TabLayout>(R.id.view_bookmark_tab_layout),
                findViewById<ViewPager2>(R.id.view_book_mark_view_pager)
        ) { tab, position ->
            tab.text =  if(position == 0) "Reader Book" else "Audio Book"
        }.attach()

    }

    fun adBannerVisibility()
    {
		// The banner needs ads enabled and both bookmark lists non-empty; if either list is empty,
		// the banner is hidden.
		if(!app.adsRemoved && app.readerBookMarks.isNotEmpty() && app.audioBookMarks.isNotEmpty())
		{
			if(!isAdViewShowing)
			{
				val layout = findViewById<LinearLayout>(R.id.store_bookmark_ad_banner)
				showBanner(this,layout)
				isAdViewShowing = true
			}

		}else{
			findViewById<LinearLayout>(R.id.store_bookmark_ad_banner).visibility = View.GONE
			isAdViewShowing = false
		}
    }

    /**
     * Position 0 creates the reader bookmark fragment and position 1 the audio one; the count of 2
     * must match the two tab labels set in onCreate.
     */
    inner class BookmarkViewPagerAdapter(var context: Context): FragmentStateAdapter(this@BookmarkActivity)
    {
        override fun createFragment(position: Int): Fragment
        {
            return if(position == 0) FragmentBookMarkReader() else FragmentBookMarkAudioBook()
        }

        override fun getItemCount(): Int {
            return 2
        }
    }

}
