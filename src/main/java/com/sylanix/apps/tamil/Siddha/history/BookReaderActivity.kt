/*
 * Runs a paged book reader screen: it restores the reading position and display settings from
 * launch extras or saved preferences, parses one chapter at a time into pages and flips between
 * two page views on swipes or taps. Chapter loading, ad loading and page display meet in a small
 * state machine: initializeChapter parses a chapter, then either displays it at once or goes
 * through showAd, and the first display waits until both the chapter and the interstitial load
 * have finished. Font, background and orientation changes rebuild the RenderingEngine and reparse
 * the chapter. The position and settings are written back to preferences on pause, on back and at
 * startup.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewAnimator
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.Siddha.history.data.BookMeta
import com.sylanix.apps.tamil.Siddha.history.dialog.HelpUsDialog
import com.sylanix.apps.tamil.Siddha.history.dialog.ProgressBarDialog
import com.sylanix.apps.tamil.Siddha.history.dialog.ReadSettingsDialog
import com.sylanix.apps.tamil.Siddha.history.dialog.SearchDialog
import com.sylanix.apps.tamil.Siddha.history.dialog.TourDialog
import com.sylanix.apps.tamil.Siddha.history.reader.data.ChapterVO
import com.sylanix.apps.tamil.Siddha.history.reader.utils.BookParser
import com.sylanix.apps.tamil.Siddha.history.reader.utils.RenderingEngine
import com.sylanix.apps.tamil.Siddha.history.util.ZipFileDownloader
import com.sylanix.apps.tamil.Siddha.history.util.ZipFileDownloaderListener
import com.sylanix.apps.tamil.Siddha.history.view.NavMenuAdapter
import com.sylanix.apps.tamil.Siddha.history.view.PaperView
import java.io.File
import java.io.FileInputStream
import kotlin.math.abs

/**
 * Holds the reader's state; sectionId and chapterId are 1-based, matching the nav list's group and
 * child positions plus one, while pageId is a 0-based index into the loaded chapter's pages.
 */
class BookReaderActivity : AppCompatActivity() {
    private lateinit var app: ReaderApplication
    /**
     * Raw window size in pixels, portrait-oriented; screenWidth and screenHeight below are these
     * values, swapped when landscape is chosen.
     */
    private var actualScreenHeight = 0
    private var actualScreenWidth = 0
    private var screenHeight = 0F
    private var screenWidth = 0F
    /**
     * Swipe distance thresholds, both derived from screenWidth in setDisplayMetrics.
     */
    private var touchThreshold = 0f
    private var scrollThreshold = 0f
    private var pageHeadingFontSize = 0f
    private var titleFontSize = 0f
    private var headerFontSize = 0f
    private var physicalFontSize = 0f
    private var lineSpacing = 0f
    internal var bookId = 0
    private var sectionId = 1
    private var chapterId = 1
    private var pageId = 0
    private var currentFontSize = 0
    private var currentFontFace = 0
    private var currentOrientation = false
    private var currentBackground = 0
    private var adTimerHandler: Handler? = null
    private var adTimerOver = true
    private var adTimerRunnable: Runnable? = null
    /**
     * X position of the last ACTION_DOWN, used both to measure the swipe distance and to decide
     * which half of the page was tapped.
     */
    private var mDownX = 1F
    /**
     * Brightness on a 0 to 255 scale; 0 means it has not yet been read from system settings.
     */
    private var brightnessProgress: Int = 0
    private var chapter: ChapterVO? = null
    private var lastExpandedPosition = -1
    private lateinit var engine: RenderingEngine
    /**
     * Set when stepping back into the previous chapter so that displayPageContent opens that
     * chapter on its last page instead of its first.
     */
    private var isSetCurrentPageToLastPage = false
    /**
     * True only until the first page is shown, so that the first display keeps the pageId taken
     * from the intent or preferences and later chapter loads reset it.
     */
    private var isPageInitiatedFromIntent = false
    private var isMenuShown: Boolean = false
    private lateinit var paint: Paint
    private var bookMeta: BookMeta? = null
    private var navMenuAdapter: NavMenuAdapter? = null
    private var interstitialAdMob: InterstitialAd? = null
    /**
     * The page-loaded and ad-loading flags together gate the first display in
     * handleFirstTimeLoading, so the first page appears only after both the chapter parse and the
     * interstitial load have finished.
     */
    private var firstPageLoaded = false
    private var pageLoaded = false
    private var adLoadingInProgress = false
    /**
     * True while the loading layout covers the pages; onBackPressed uses it to drop a pending
     * interstitial.
     */
    private var isLoadingLayout = false
    private var settingDialog: ReadSettingsDialog? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Order matters here: the screen size is measured before setDisplayMetrics, and the reading
     * position is fixed before initPage parses the chapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_book_reader)
        app = application as ReaderApplication
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        this.paint = Paint().apply { isAntiAlias = true }

        // Every launch extra falls back to the value saved under the matching LastRead key in this
        // preference file.
        val prefs = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

        hideSystemNavigationBar(this)

        // The status bar height is subtracted only when getNotchDisplayHeight reports one, so the
        // pages fit below a tall cutout.
        actualScreenHeight = getWidthHeight().second - getNotchDisplayHeight()
        actualScreenWidth = getWidthHeight().first
        bookId = intent.getIntExtra("BookId", prefs.getInt("LastReadBookId", ReaderApplication.PACKAGED_BOOK_ID))
        sectionId = intent.getIntExtra("SectionId", prefs.getInt("LastReadSectionId", 1))
        chapterId = intent.getIntExtra("ChapterId", prefs.getInt("LastReadChapterId", 1))
        pageId = intent.getIntExtra("PageId", prefs.getInt("LastReadPageId", 0))
        val audioMenu = findViewById<ImageView>(R.id.book_reader_menu_audio)
        audioMenu.visibility = if(app.bookData?.isAudioBook == true) View.VISIBLE else View.GONE
        currentBackground = intent.getIntExtra("BackgroundId", prefs.getInt("LastReadBackground", 1))
        currentFontSize = intent.getIntExtra("FontSize", prefs.getInt("LastReadFontSize", 2))
        currentFontFace = intent.getIntExtra("FontFace", prefs.getInt("LastReadFontFace", 0))
        currentOrientation = intent.getBooleanExtra("ScreenOrientation", prefs.getBoolean("LastReadOrientation", false))

        // Persists the resolved position and settings at once, so a later openLastReadPage or
        // shelf view sees this book even if the screen is closed before the first page draws.
        savePagePreferences()
        currentOrientation = intent.getBooleanExtra("ScreenOrientation", false)
        setDisplayMetrics()
        isMenuShown = false
        isSetCurrentPageToLastPage = false
        isPageInitiatedFromIntent = true

        val drawerlayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        val drawerToggle = ActionBarDrawerToggle(this, drawerlayout, R.string.app_name, R.string.app_name)
        drawerlayout.addDrawerListener(drawerToggle)

        val animator = findViewById<ViewAnimator>(R.id.book_reader_page_animator)
        // Returning true consumes every touch on the page animator; only the horizontal distance
        // between down and up (or cancel) is passed on, so vertical motion is ignored.
        animator.setOnTouchListener { _, event ->
            when(event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    mDownX = event.x
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    handleTouchEvent(mDownX - event.x)
                }
            }
            true
        }

        // The ad timer runnable is created only when ads are on; showAd later posts it with a
        // delay, and when it fires it either stops itself (ads removed in the meantime) or starts
        // a fresh interstitial load, which marks the timer as over.
        if(!app.adsRemoved) {
            prepareAds()
            adTimerHandler = Handler(Looper.getMainLooper())
            adTimerRunnable = Runnable {
                if(app.adsRemoved) {
                    adTimerOver = false
                    adTimerHandler?.removeCallbacks(adTimerRunnable!!)
                } else {
                    prepareAds()
                }
            }
        }

        // On the first run the tour dialog is shown and the page is built only after it is closed;
        // on later runs the menu bar slides in, hides itself, and the page loads straight away.
        if(app.hasUserShownGestureHelp()) {
            showMenu(0, true)
            initPage()
        } else {
            app.userHasShownGestureHelp()
            showMenu(0, false)
            val dialog = TourDialog(this)
            dialog.show()
            dialog.setDialog {
                hideMenu(1)
                initPage()
            }
        }
    }

    override fun onBackPressed() {
        // If the user leaves while the loading layout is still up, the loaded interstitial is
        // dropped before the activity finishes.
        if(isLoadingLayout) {
            interstitialAdMob = null
        }

        savePagePreferences()
        super.onBackPressed()
    }

    override fun onPause() {
        savePagePreferences()
        super.onPause()
    }

    /**
     * Font metrics and the typeface must be set before the engine is built, because
     * RenderingEngine takes the sizes and paint at construction.
     */
    private fun initPage() {
        setFontMetrics()
        setFontFace()
        // The drawer setup is posted to the main looper, so it runs only after this method returns
        // and bookMeta has been loaded on the next line.
        prepareNavDrawer()
        bookMeta = app.loadBookMeta(bookId)
        initialiseEngine()
        initializeChapter()
    }

    /**
     * Books whose meta says they have images get a two-column engine. The usable width is 94
     * percent of the screen with a left offset of 2 percent; for a 1080 px wide screen that is
     * 1015.2 px of text width starting at 21.6 px. setReaderMode then applies the background
     * colours to the new engine.
     */
    private fun initialiseEngine() {
        val is2Column = bookMeta?.hasImages ?: false
        engine = RenderingEngine(paint, lineSpacing, titleFontSize, headerFontSize, physicalFontSize, pageHeadingFontSize,
            screenWidth*0.94f, Color.BLACK, Color.GRAY,screenWidth*0.02f, 0f, is2Column)
        val leftPage = findViewById<PaperView>(R.id.book_reader_left_page)
        leftPage.engine = engine
        val rightPage = findViewById<PaperView>(R.id.book_reader_right_page)
        rightPage.engine = engine
        setReaderMode()
    }

    /**
     * Shows the loading layout, then parses the current section file in a later main-thread
     * message, after the loading view has been made visible. If the parser returns null, the
     * loading layout stays up and nothing else changes.
     */
    private fun initializeChapter() {
        runOnUiThread {
            showLoadingView()
            pageLoaded = false
            Handler(Looper.getMainLooper()).post {
                // The packaged book is read by a bare file name together with the assets manager;
                // other books are read from a folder named by the book id under the app's files
                // directory.
                val xmlFile = if(ReaderApplication.PACKAGED_BOOK_ID == bookId) "section$sectionId.bml" else "${filesDir.absolutePath}/$bookId/section$sectionId.bml"
                val assetsFolder = if(ReaderApplication.PACKAGED_BOOK_ID == bookId) "" else "${filesDir.absolutePath}/$bookId/"
                val bookParser = BookParser(xmlFile, assetsFolder, assets)
                val chapterVO = bookParser.loadChapter(ReaderApplication.PACKAGED_BOOK_ID == bookId, chapterId, paint, screenWidth*0.94f, screenHeight*0.96f,
                    pageHeadingFontSize, titleFontSize, headerFontSize, physicalFontSize, lineSpacing)
                if(chapterVO != null) {
                    chapter = chapterVO
                    pageLoaded = true
                    // With ads removed the page shows at once. After the first page, an ad is
                    // shown only when the five-minute timer has marked it due. Before the first
                    // page, the call waits for the ad load to finish.
                    if(app.adsRemoved) {
                        displayPageContent()
                    } else if(firstPageLoaded) {
                        if (adTimerOver) {
                            showAd()
                        } else {
                            displayPageContent()
                        }
                    } else {
                        handleFirstTimeLoading()
                    }
                }
            }
        }
    }

    /**
     * Builds the chapter list in the drawer from bookMeta and marks the current section and
     * chapter. It also wires the drawer header, the banner and the menu clicks. The Boolean
     * returned is only whether the post was queued.
     */
    private fun prepareNavDrawer(): Boolean {
        return Handler(Looper.getMainLooper()).post {
            // Expanding group sectionId - 1 opens the current section; groups are 0-based.
            this.navMenuAdapter = NavMenuAdapter(this@BookReaderActivity, bookMeta!!, sectionId, chapterId)
            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).setAdapter(navMenuAdapter)
            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).expandGroup(sectionId - 1)
            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
                .setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
                    sectionId = groupPosition + 1
                    chapterId = childPosition + 1
                    initializeChapter()
                    val drawerlayout = findViewById<DrawerLayout>(R.id.drawerLayout)
                    drawerlayout.closeDrawers()
                    this.navMenuAdapter?.setSectionId(sectionId)
                    this.navMenuAdapter?.setChapterId(chapterId)
                    this.navMenuAdapter?.notifyDataSetChanged()
                    false
                }
            // Collapses whichever group was open before, so at most one section is expanded at a
            // time.
            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).setOnGroupExpandListener { groupPosition ->
                if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).collapseGroup(lastExpandedPosition)
                lastExpandedPosition = groupPosition
            }
            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).addHeaderView(layoutInflater.inflate(R.layout.nav_menu_header, null))
            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).addFooterView(layoutInflater.inflate(R.layout.nav_menu_footer, null))

            // The banner image is fetched by book id, and the publication year comes from
            // app.bookData only when that is present.
            val imgUrl = "https://cdn.reader.example/books/store/tamil/${bookMeta!!.id}.png"
            val bannerImgView = findViewById<ImageView>(R.id.book_reader_nav_drawer_img)
            showImage(this, imgUrl, bannerImgView)
            findViewById<TextView>(R.id.book_reader_nav_drawer_title).text = bookMeta!!.title
            val bookData = app.bookData
            if(bookData != null) findViewById<TextView>(R.id.book_reader_nav_drawer_year_txt).text = bookData.published
            prepareMenus()
        }
    }

    /**
     * Wires the click handlers for the drawer menu, the footer icons and the top menu bar. The
     * local helpers are shared by the footer icons and the help dialog buttons.
     */
    private fun prepareMenus() {
        fun rateNow() {
            openPlayStore(this, packageName)
        }

        fun mailNow() {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@reader.example", null))
            intent.putExtra(Intent.EXTRA_SUBJECT, "Reg: " + resources.getString(R.string.app_name) + " - Suggestions")
            intent.putExtra(Intent.EXTRA_TEXT, "Hi Team, \n")
            startActivity(intent)
        }

        fun moreApps() {
            openPlayStoreChannel(this)
        }

        findViewById<ImageView>(R.id.book_reader_menu_nav_drawer).setOnClickListener {
            val drawerlayout = findViewById<DrawerLayout>(R.id.drawerLayout)
            if (drawerlayout.isDrawerOpen(Gravity.LEFT)) {
                drawerlayout.closeDrawers()
            } else {
                drawerlayout.openDrawer(Gravity.LEFT)
            }
        }
        // The help dialog receives three callbacks, in order: rate, mail, and more apps.
        findViewById<TextView>(R.id.navMenuHelp).setOnClickListener {
            val dialog = HelpUsDialog(this)
            dialog.show()
            dialog.setDialog({ rateNow() }, { mailNow() }, { moreApps() })
        }
        findViewById<TextView>(R.id.navMenuReset).setOnClickListener { resetSettings() }
        findViewById<TextView>(R.id.navMenuSearch).setOnClickListener {
            val drawerlayout = findViewById<DrawerLayout>(R.id.drawerLayout)
            if (drawerlayout.isDrawerOpen(Gravity.LEFT)) { drawerlayout.closeDrawers() }
            // The search dialog opens 200 ms after the drawer is asked to close. The chosen
            // keyword is passed, with the book id, to the search screen.
            Handler(Looper.getMainLooper()).postDelayed({
                val dialog = SearchDialog(this)
                dialog.show()
                dialog.setDialog { keyword ->
                    startActivity(Intent(this, BookSearchActivity::class.java).putExtra("BOOK_ID", bookId).putExtra("KEYWORD", keyword))
                }
            }, 200)
        }
        findViewById<TextView>(R.id.navMenuLastRead).setOnClickListener { openLastReadPage() }
        findViewById<TextView>(R.id.navMenuBookmark).setOnClickListener {
            startActivity(Intent(this, BookmarkActivity::class.java))
        }
        // The last argument to downloadAssets is a size value passed straight to
        // ZipFileDownloader; these menu downloads pass no success or failure callback.
        findViewById<TextView>(R.id.navMenuDownloadFonts).setOnClickListener {
            downloadAssets("https://cdn.reader.example/books/aesthetics/fonts.zip", "fonts.zip", "", 143360)
        }
        findViewById<TextView>(R.id.navMenuDownloadThemes).setOnClickListener {
            downloadAssets("https://cdn.reader.example/books/aesthetics/bg.zip", "bg.zip", "", 1730000)
        }
        // CLEAR_TOP brings an existing launch screen back to the top and removes the activities
        // above it in the task.
        findViewById<ImageView>(R.id.navMenuHome).setOnClickListener {
            val intent = Intent(this, LaunchActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        findViewById<ImageView>(R.id.navMenuRating).setOnClickListener { rateNow() }
        findViewById<ImageView>(R.id.navMenuMail).setOnClickListener { mailNow() }
        findViewById<ImageView>(R.id.navMenuFacebook).setOnClickListener { openFaceBook(this) }
        findViewById<ImageView>(R.id.navMenuMoreApps).setOnClickListener { moreApps() }
        findViewById<ImageView>(R.id.book_reader_menu_bookmark).setOnClickListener {
            hideMenu(0)
            bookmarkPage()
        }
        // The audio screen opens only when the device is online, and it receives the current book,
        // section and chapter so playback can start from here.
        findViewById<ImageView>(R.id.book_reader_menu_audio).setOnClickListener {
            if(app.isDeviceOnline()) {
                val intent = Intent(this@BookReaderActivity, AudioBookMediaPlayerActivity::class.java)
                app.setAudioBookData(app.bookData)
                intent.putExtra("MediaPlayerIntentFrom", app.audioBookIntentFromBookReader)
                intent.putExtra("BookId", bookId)
                intent.putExtra("SectionId", sectionId)
                intent.putExtra("ChapterId", chapterId)
                startActivity(intent)
            } else {
                runOnUiThread {
                    showMessage(this@BookReaderActivity, "Sorry!", "Please check your internet connection!", false, {})
                }
            }
        }
        // Toggles orientation: if landscape is requested now, portrait is chosen, and otherwise
        // landscape. The engine is then rebuilt for the swapped width and the chapter is parsed
        // again, which reflows its pages.
        findViewById<ImageView>(R.id.book_reader_menu_rotate).setOnClickListener {
            hideMenu(0)
            currentOrientation = !(requestedOrientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            setDisplayMetrics()
            initialiseEngine()
            initializeChapter()
        }
        findViewById<ImageView>(R.id.book_reader_menu_tools).setOnClickListener {
            hideMenu(0)
            displayReadingToolsUI()
        }
    }

    /**
     * Slides the menu bar back to translationY 0 over 250 ms and leaves fullscreen so the status
     * bar shows. With autoHide, the bar starts hiding 1 ms after the slide ends.
     */
    private fun showMenu(delay: Long, autoHide: Boolean) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val animator = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.book_reader_menu_bar), "translationY", 0f)
        animator.startDelay = delay
        animator.duration = 250
        animator.start()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                if (autoHide) hideMenu(1)
            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        this.isMenuShown = true
    }

    /**
     * Slides the menu bar up by its own height so it sits just off screen, then returns the window
     * to fullscreen with the navigation bar hidden.
     */
    internal fun hideMenu(delay: Long) {
        val animator = ObjectAnimator.ofFloat(
            findViewById<LinearLayout>(R.id.book_reader_menu_bar), "translationY", -findViewById<LinearLayout>(R.id.book_reader_menu_bar).height.toFloat())
        animator.startDelay = delay
        animator.duration = 250
        animator.start()
        this.isMenuShown = false
        hideSystemNavigationBar(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    }

    /**
     * Swaps the page animator for the loading layout. displayPageContent reverses this and clears
     * isLoadingLayout.
     */
    private fun showLoadingView() {
        runOnUiThread {
            isLoadingLayout = true
            findViewById<ViewAnimator>(R.id.book_reader_page_animator).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.book_reader_loading_layout).visibility = View.VISIBLE
        }
    }

    /**
     * Returns the status bar height only when it is taller than the pixel value dpToPixel gives
     * for 24dp; otherwise it returns 0, so a standard bar takes no space from the page height.
     */
    private fun getNotchDisplayHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) result = resources.getDimensionPixelSize(resourceId)
        return if(result > dpToPixel(this,24f)) result else 0
    }

    /**
     * In landscape the stored portrait width and height are swapped. The swipe threshold is 17
     * percent of the width and the tap threshold is 4 percent; on a 1080 px portrait width these
     * are 183.6 px and 43.2 px.
     */
    private fun setDisplayMetrics() {
        if(currentOrientation) {
            screenHeight = actualScreenWidth.toFloat()
            screenWidth = actualScreenHeight.toFloat()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            screenHeight = actualScreenHeight.toFloat()
            screenWidth = actualScreenWidth.toFloat()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        scrollThreshold = screenWidth*0.17f
        touchThreshold = screenWidth*0.04f
    }

    /**
     * Returns the full window size as width and height. API 30 and up read the current window
     * bounds; older versions use the display's real metrics, or the system metrics when there is
     * no display.
     */
    private fun getWidthHeight(): Pair<Int, Int> {
        val width: Int
        val height: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = this.getSystemService(WindowManager::class.java).currentWindowMetrics
            width = windowMetrics.bounds.width()
            height = windowMetrics.bounds.height()
        } else {
            val display = this.windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            if (display != null) {
                display.getRealMetrics(outMetrics)
            } else {
                outMetrics.setTo(Resources.getSystem().displayMetrics)
            }
            width = outMetrics.widthPixels
            height = outMetrics.heightPixels
        }
        return Pair(width, height)
    }

    /**
     * Indexes 0 to 4 pick a size string, and any other value falls back to medium. The dp value is
     * converted to pixels, and the other sizes scale from it. At 16dp on a density-2 screen, the
     * body size is 32 px, line spacing 21.12 px, title 48 px, header 40 px and page heading 24 px.
     */
    private fun setFontMetrics() {
        val fontSize = when(currentFontSize) {
            0 -> resources.getString(R.string.font_size_vsmall).toFloat()
            1 -> resources.getString(R.string.font_size_small).toFloat()
            2 -> resources.getString(R.string.font_size_medium).toFloat()
            3 -> resources.getString(R.string.font_size_large).toFloat()
            4 -> resources.getString(R.string.font_size_xlarge).toFloat()
            else -> resources.getString(R.string.font_size_medium).toFloat()
        }
        physicalFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, resources.displayMetrics)
        lineSpacing = physicalFontSize*0.66f
        titleFontSize = physicalFontSize*1.5f
        headerFontSize = physicalFontSize*1.25f
        pageHeadingFontSize = physicalFontSize*0.75f
    }

    private fun setFontFace() {
        // Face 0 means the default typeface, so list entries are offset by one: face 2 loads
        // font_names[1] from assets.
        if(currentFontFace > 0) {
            val fonts = resources.getStringArray(R.array.font_names)
            paint.setTypeface(Typeface.createFromAsset(assets,fonts[currentFontFace - 1]))
        } else {
            paint.setTypeface(Typeface.DEFAULT)
        }
    }

    private fun refreshViews() {
        findViewById<PaperView>(R.id.book_reader_left_page).invalidate()
        findViewById<PaperView>(R.id.book_reader_right_page).invalidate()
    }

    /**
     * pageIndex is shown 1-based, so pageId 0 appears as page 1 of totalPages. Nothing is set
     * while no chapter is loaded.
     */
    private fun setPage(page: PaperView) {
        if(this.chapter != null) {
            page.totalPages = chapter!!.pages.size
            page.pageIndex = pageId + 1
            page.page = chapter!!.pages[pageId]
        }
    }

    /**
     * Maps the stored background index to a layout without refreshing the views. An index outside
     * 0 to 6 leaves colours unchanged.
     */
    private fun setReaderMode() {
        when(currentBackground) {
            0 -> setLayout(PageLayout.Day, false)
            1 -> setLayout(PageLayout.Night, false)
            2 -> setLayout(PageLayout.Sepia, false)
            3 -> setLayout(PageLayout.DarkGrey, false)
            4 -> setLayout(PageLayout.LiteGrey, false)
            5 -> setLayout(PageLayout.Green, false)
            6 -> setLayout(PageLayout.ClassicPaper, false)
        }
    }

    /**
     * Clears the graphicElements of every page in the loaded chapter, then sets the root and
     * loading backgrounds, the loading text colour and the engine's two font colours. The last
     * four layouts use a background image from the files directory and download it when it is
     * missing.
     */
    private fun setLayout(layout: PageLayout, refresh: Boolean) {
        chapter?.pages?.forEach { it.graphicElements.clear() }

        when (layout) {
            PageLayout.Day -> {
                findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).setBackgroundColor(Color.WHITE)
                findViewById<RelativeLayout>(R.id.book_reader_loading_layout).setBackgroundColor(Color.WHITE)
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.BLACK)
                engine.setFontColor(Color.BLACK, Color.GRAY)
            }
            PageLayout.Night -> {
                findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).setBackgroundColor(Color.BLACK)
                findViewById<RelativeLayout>(R.id.book_reader_loading_layout).setBackgroundColor(Color.BLACK)
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.WHITE)
                engine.setFontColor(Color.WHITE, Color.GRAY)
            }
            PageLayout.Sepia -> {
                findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).setBackgroundColor(Color.argb(255, 233, 216, 188))
                findViewById<RelativeLayout>(R.id.book_reader_loading_layout).setBackgroundColor(Color.argb(255, 233, 216, 188))
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 89, 65, 43))
                engine.setFontColor(Color.argb(255, 89, 65, 43), Color.BLACK)
            }
            PageLayout.DarkGrey -> {
                val fullPath = filesDir.absolutePath
                // When the image is missing, the settings dialog is closed and the zip is
                // downloaded. On success this layout is applied again and finds the file; on
                // failure the reader falls back to Day and stores that as the background. The font
                // colours below are set at once either way.
                if (app.hasLocalAssetFile(fullPath, "bg_dark_grey.png")) {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).background = getBgDrawable("bg_dark_grey.png")
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout).background = getBgDrawable("bg_dark_grey.png")
                } else {
                    if (settingDialog != null) settingDialog?.dismiss()
                    downloadAssets("https://cdn.reader.example/books/aesthetics/bg_dark_grey.zip", "bg_dark_grey.zip", "",
                        405504, {
                            currentBackground = PageLayout.Day.value
                            setLayout(PageLayout.Day, true)
                        }, { setLayout(PageLayout.DarkGrey, true) })
                }
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 113, 110, 106))
                engine.setFontColor(Color.argb(255, 149, 147, 143), Color.argb(255, 113, 110, 106))
            }
            PageLayout.LiteGrey -> {
                val fullPath = filesDir.absolutePath
                if (app.hasLocalAssetFile(fullPath, "bg_lite_grey.png")) {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).background = getBgDrawable("bg_lite_grey.png")
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout).background = getBgDrawable("bg_lite_grey.png")
                } else {
                    if (settingDialog != null) settingDialog?.dismiss()
                    downloadAssets("https://cdn.reader.example/books/aesthetics/bg_lite_grey.zip", "bg_lite_grey.zip", "", 567296,
                        {
                            currentBackground = PageLayout.Day.value
                            setLayout(PageLayout.Day, true)
                        }, { setLayout(PageLayout.LiteGrey, true) })
                }
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 119, 113, 105))
                engine.setFontColor(Color.argb(255, 53, 47, 39), Color.argb(255, 119, 113, 105))
            }
            PageLayout.Green -> {
                val fullPath = filesDir.absolutePath
                if (app.hasLocalAssetFile(fullPath, "bg_green.png")) {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).background = getBgDrawable("bg_green.png")
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout).background = getBgDrawable("bg_green.png")
                } else {
                    if (settingDialog != null) settingDialog?.dismiss()
                    downloadAssets("https://cdn.reader.example/books/aesthetics/bg_green.zip", "bg_green.zip", "", 332800,
                        {
                            currentBackground = PageLayout.Day.value
                            setLayout(PageLayout.Day, true)
                        }, { setLayout(PageLayout.Green, true) })
                }
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 122, 135, 122))
                engine.setFontColor(Color.argb(255, 44, 42, 44), Color.argb(255, 122, 135, 122))
            }
            PageLayout.ClassicPaper -> {
                val fullPath = filesDir.absolutePath
                if (app.hasLocalAssetFile(fullPath, "bg_sepia.png")) {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).background = getBgDrawable("bg_sepia.png")
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout).background = getBgDrawable("bg_sepia.png")
                } else {
                    if (settingDialog != null) settingDialog?.dismiss()
                    downloadAssets("https://cdn.reader.example/books/aesthetics/bg_sepia.zip", "bg_sepia.zip", "", 419840,
                        {
                            currentBackground = PageLayout.Day.value
                            setLayout(PageLayout.Day, true)
                        }, { setLayout(PageLayout.ClassicPaper, true) })
                }
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 69, 55, 50))
                engine.setFontColor(Color.argb(255, 69, 55, 50), Color.argb(255, 118, 108, 93))
            }
        }
        // Only callers that pass refresh redraw the two page views; setReaderMode does not,
        // because it runs before a chapter is displayed.
        if (refresh) refreshViews()
    }

    /**
     * Decodes a background image from the files directory. Any failure is logged and yields null,
     * which leaves the layout without a background image.
     */
    private fun getBgDrawable(imgName: String): Drawable? {
        var drawable: Drawable?
        try {
            drawable = FileInputStream(File("${filesDir.absolutePath}/$imgName")).use { Drawable.createFromStream(it, null) }
        } catch (e: Exception) {
            Log.e("WHILOGS", "Exception while loading the background drawable", e)
            drawable = null
        }
        return drawable
    }

    /**
     * Worked with a 1080 px width: a distance of 200 px passes the 183.6 px threshold and turns
     * the page, to the next one when the finger moved left (positive) and to the previous one
     * otherwise. Under 43.2 px it counts as a tap that toggles the menu, unless the drawer is
     * open. A distance in between, such as 100 px, turns by which half the touch began on: x = 300
     * goes back.
     */
    private fun handleTouchEvent(diffInXSwipe: Float) {
        if(abs(diffInXSwipe) > scrollThreshold) {
            if(diffInXSwipe > 0) rightClicked() else leftClicked()
        } else if(abs(diffInXSwipe) < touchThreshold) {
            val drawerlayout = findViewById<DrawerLayout>(R.id.drawerLayout)
            if(!drawerlayout.isDrawerOpen(Gravity.LEFT)) {
                if (this.isMenuShown) { hideMenu(0) } else { showMenu(0, false) }
            }
        } else if(mDownX <= 0.5f*findViewById<ViewAnimator>(R.id.book_reader_page_animator).width) {
            leftClicked()
        } else {
            rightClicked()
        }
    }

    /**
     * Within a chapter, the next page is loaded into whichever of the two animator children is
     * hidden and then slid in. At the last page, the reader moves to the next chapter or section
     * and reloads it, unless this is the last chapter of the last section.
     */
    private fun rightClicked() {
        if (this.isMenuShown) hideMenu(0)

        if (this.chapter != null && this.bookMeta != null) {
            if (pageId < chapter!!.pages.size - 1) {
                pageId++
                val tempChild = (findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild + 1) % 2
                val tempView = findViewById<ViewAnimator>(R.id.book_reader_page_animator).getChildAt(tempChild) as PaperView
                setPage(tempView)
                findViewById<ViewAnimator>(R.id.book_reader_page_animator).inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in)
                findViewById<ViewAnimator>(R.id.book_reader_page_animator).outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out)
                findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild = tempChild
            } else {
                if (sectionId == bookMeta?.sections!!.size && chapterId == bookMeta?.sections!![sectionId - 1]?.chapters!!.size) {
                    Toast.makeText(this, "You are at end of the book", Toast.LENGTH_SHORT).show()
                } else {
                    // Crossing to a later chapter in the same section re-expands the current group
                    // in the drawer. Crossing into a new section only updates the highlight.
                    if (chapterId < bookMeta?.sections!![sectionId - 1]!!.chapters!!.size) {
                        chapterId++
                        pageId = 0
                        initializeChapter()
                        findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).collapseGroup(lastExpandedPosition)
                        findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).expandGroup(sectionId - 1)
                        highlightNavMenu()
                    } else {
                        sectionId++
                        chapterId = 1
                        pageId = 0
                        initializeChapter()
                        highlightNavMenu()
                    }
                }
            }
        }
    }

    /**
     * Mirrors rightClicked, going backward. When it steps into an earlier chapter it sets
     * isSetCurrentPageToLastPage, so after parsing the reader lands on that chapter's last page
     * instead of page 0.
     */
    private fun leftClicked() {
        if (this.isMenuShown) hideMenu(0)

        if (this.chapter != null && this.bookMeta != null) {
            if (pageId > 0) {
                pageId--
                val tempChild = (findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild + 1) % 2
                val tempView = findViewById<ViewAnimator>(R.id.book_reader_page_animator).getChildAt(tempChild) as PaperView
                setPage(tempView)
                findViewById<ViewAnimator>(R.id.book_reader_page_animator).inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in)
                findViewById<ViewAnimator>(R.id.book_reader_page_animator).outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out)
                findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild = tempChild
            } else {
                if (sectionId == 1 && chapterId == 1) {
                    Toast.makeText(this, "You are at beginning of the book", Toast.LENGTH_SHORT).show()
                } else {
                    if (chapterId == 1) {
                        // Going back from chapter 1 of section 3 gives section 2 and its final
                        // chapter number, which is the size of that section's chapter list.
                        sectionId--
                        chapterId = bookMeta?.sections!![sectionId - 1]!!.chapters.size
                        pageId = 0
                        isSetCurrentPageToLastPage = true
                        initializeChapter()
                        findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).collapseGroup(lastExpandedPosition)
                        findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).expandGroup(sectionId - 1)
                        highlightNavMenu()
                    } else {
                        chapterId--
                        pageId = 0
                        isSetCurrentPageToLastPage = true
                        initializeChapter()
                        highlightNavMenu()
                    }
                }
            }
        }
    }

    /**
     * Passes the current section and chapter to the drawer adapter and asks it to rebind the list.
     */
    private fun highlightNavMenu() {
        this.navMenuAdapter?.setSectionId(sectionId)
        this.navMenuAdapter?.setChapterId(chapterId)
        this.navMenuAdapter?.notifyDataSetChanged()
    }

    /**
     * After confirmation, restores font size 2, the default face and background 1. It then
     * recomputes metrics and rebuilds the engine, which reapplies the background.
     */
    private fun resetSettings() {
        runOnUiThread {
            askUser(this, "Reset Page Settings", "Do you want to reset the settings to default?",
                Pair("Yes", {
                    currentFontSize = 2
                    currentFontFace = 0
                    currentBackground = 1
                    setFontMetrics()
                    setFontFace()
                    reloadChapter()
                }), Pair("No", {}), false)
        }
    }

    /**
     * Relaunches this activity on top of the task with the saved last-read position and settings.
     * The current in-memory values are used only as defaults for keys that were never saved.
     */
    internal fun openLastReadPage() {
        runOnUiThread {
            val book = Intent(this, BookReaderActivity::class.java)
            book.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            val prefs = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            book.putExtra("BookId", prefs.getInt("LastReadBookId", this@BookReaderActivity.bookId))
            book.putExtra("SectionId", prefs.getInt("LastReadSectionId", this@BookReaderActivity.sectionId))
            book.putExtra("ChapterId", prefs.getInt("LastReadChapterId", this@BookReaderActivity.chapterId))
            book.putExtra("PageId", prefs.getInt("LastReadPageId", this@BookReaderActivity.pageId))
            book.putExtra("FontSize", prefs.getInt("LastReadFontSize", 2))
            book.putExtra("FontFace", prefs.getInt("LastReadFontFace", 0))
            book.putExtra("BackgroundId", prefs.getInt("LastReadBackground", 1))
            book.putExtra("ScreenOrientation", prefs.getBoolean("LastReadOrientation", false))
            startActivity(book)
        }
    }

    /**
     * Writes the position and settings under the LastRead keys. It then updates this book's record
     * in the StoreShelfBooks list, or appends one.
     */
    private fun savePagePreferences() {
        val prefs = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt("LastReadBookId", bookId)
        editor.putInt("LastReadSectionId", sectionId)
        editor.putInt("LastReadChapterId", chapterId)
        editor.putInt("LastReadPageId", pageId)
        editor.putInt("LastReadFontFace", currentFontFace)
        editor.putInt("LastReadFontSize", currentFontSize)
        editor.putInt("LastReadBackground", currentBackground)
        editor.putBoolean("LastReadOrientation", currentOrientation)
        editor.apply()

        // Shelf entries are "~~"-separated records of "~"-separated reading positions, keyed by book id
        val pref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val prefStr = pref.getString("StoreShelfBooks", "")
        if (prefStr != null) {
            val storeBooks = prefStr.split("~~")
            var found = false
            var finalPrefStr = StringBuffer()
            storeBooks.forEach { book ->
                var str = book
                val tempBookId = book.split("~")[0].toIntOrNull()
                if (tempBookId!= null && tempBookId == bookId) {
                    str = this@BookReaderActivity.bookId.toString() + "~" + this@BookReaderActivity.sectionId+"~"+this@BookReaderActivity.chapterId+ "~" +this@BookReaderActivity.pageId+ "~" +this@BookReaderActivity.currentBackground +
                            "~" +this@BookReaderActivity.currentFontSize + "~" +this@BookReaderActivity.currentFontFace + "~" +this@BookReaderActivity.currentOrientation
                    found = true
                }
                // The separator is added only before records after the first. An empty stored
                // string splits into one empty record that contributes nothing, so a first save
                // stores the new record with no leading separator.
                if(finalPrefStr.isNotEmpty()) str = "~~$str"
                finalPrefStr.append(str)
            }
            if(!found) {
                val lastReadPage = this@BookReaderActivity.bookId.toString() + "~" + this@BookReaderActivity.sectionId+"~"+this@BookReaderActivity.chapterId+ "~" +this@BookReaderActivity.pageId+ "~" +this@BookReaderActivity.currentBackground +
                        "~" +this@BookReaderActivity.currentFontSize + "~" +this@BookReaderActivity.currentFontFace + "~" +this@BookReaderActivity.currentOrientation
                finalPrefStr.append(if(finalPrefStr.isNotEmpty()) "~~${lastReadPage}" else lastReadPage)
            }
            val shelfEditor = pref.edit()
            shelfEditor.putString("StoreShelfBooks", finalPrefStr.toString())
            shelfEditor.apply()
        }
    }

    private fun downloadAssets(url: String, file: String, folder: String, size: Int, failHandler: (() -> Unit)? = null, handler: (() -> Unit)? = null) {
        runOnUiThread {
            val progressBarDialog = ProgressBarDialog(this@BookReaderActivity)
            progressBarDialog.show()
            progressBarDialog.setDialog(resources.getString(R.string.please_wait), resources.getString(R.string.assets_downloading_message))
            progressBarDialog.setProgress(0)
            ZipFileDownloader(this@BookReaderActivity, file, folder, size, object : ZipFileDownloaderListener {
                override fun downloadProgress(progress: Int) {
                    progressBarDialog.setProgress(progress)
                }

                override fun downloadCompleted() {
                    progressBarDialog.dismiss()
                    handler?.invoke()
                }

                override fun downloadFailed() {
                    progressBarDialog.dismiss()
                    failHandler?.invoke()
                }
            }, true).execute(url)
        }
    }

    /**
     * Joins the script of every Paragraph command on the current page and cuts the result to its
     * first 255 characters. A page with no paragraphs gives an empty string.
     */
    private fun firstTwoLinesInPageContent(): String {
        val chapter = this.chapter!!
        var para = ""
        chapter.pages[pageId].commands.forEach { command ->
            if(command.type == CommandType.Paragraph) {
                para += command.script
            }
        }
        if(para.length > 255) para = para.substring(0,255)
        return para
    }

    /**
     * Builds a tilde-joined bookmark of the position, the titles, the display settings and the
     * page excerpt, and stores it in the PrefReaderBookmarks list. An empty list stores the
     * bookmark alone; otherwise it is appended after a separator.
     */
    private fun bookmarkPage() {
        val bookMeta = this.bookMeta!!
        val sectionTitle = bookMeta.sections[sectionId-1].title
        val chapterTitle = bookMeta.sections[sectionId-1].chapters[chapterId-1]
        val content = firstTwoLinesInPageContent()
        val bookmark = "$bookId~$sectionId~$sectionTitle~$chapterId~$chapterTitle~$pageId~$currentBackground~$currentFontSize~$currentFontFace~$currentOrientation~$content"
        val pref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val prefStr = pref.getString("PrefReaderBookmarks", "")!!.trim()
        var finalPrefStr = ""
        val bookmarks = prefStr.split("~~").toMutableList()
        // Once the stored list holds more than ten entries, the new bookmark overwrites entry
        // index 10 instead of being appended, so the list length stays fixed from then on.
        if(bookmarks.size > 10) {
            bookmarks[10] = bookmark
            bookmarks.forEachIndexed { index, item ->
                finalPrefStr += if(index==0) item else "~~$item"
            }
        } else {
            finalPrefStr += if(prefStr.isNotEmpty()) "${prefStr}~~${bookmark}" else "${prefStr}${bookmark}"
        }
        val editor = pref.edit()
        // Three passes replace double spaces with single ones, so a run of four spaces ends as one
        // and runs up to eight become one.
        editor.putString("PrefReaderBookmarks", finalPrefStr.replace("  "," ").replace("  "," ").replace("  "," "))
        editor.apply()
        showMessage(this@BookReaderActivity, "Bookmarks", "The page has been added to your favorites list.", false, {})
    }

    /**
     * Rebuilds the engine with the current metrics and parses the chapter again from its first
     * page.
     */
    private fun reloadChapter() {
        pageId = 0
        initialiseEngine()
        initializeChapter()
    }

    /**
     * Opens the settings dialog with the current values. Size and face changes rebuild and reparse
     * the chapter, and each change is sent as a Firebase event. A background change only
     * recolours, and an index that PageLayout.of does not map is ignored.
     */
    private fun displayReadingToolsUI() {
        val dialog = ReadSettingsDialog(this)
        dialog.show()
        dialog.setDialog(currentFontSize, currentFontFace, currentBackground)
        dialog.setHandlers({ size:Int ->
            currentFontSize = size
            firebaseAnalytics.sendFirebaseEvent("Font_size_$size")
            setFontMetrics()
            reloadChapter()
        }, { face:Int ->
            currentFontFace = face
            firebaseAnalytics.sendFirebaseEvent("Font_face_$face")
            setFontFace()
            reloadChapter()
        }, { background:Int ->
            currentBackground = background
            firebaseAnalytics.sendFirebaseEvent("Bg_$background")
            val layout = PageLayout.of(background)
            if(layout != null) setLayout(layout, true)
        })
        // The system brightness is read only on the first opening; later openings reuse the value
        // the dialog last reported.
        if(this.brightnessProgress == 0) {
            this.brightnessProgress = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1)
        }
        dialog.setBrightness(this.brightnessProgress, { i -> this.brightnessProgress = i  }, this::setBrightness)
        settingDialog = dialog
    }

    /**
     * Maps the 0 to 255 progress to the window's 0 to 1 brightness, so 128 becomes about 0.502. It
     * applies only to this window. If the app may not write system settings, the permission screen
     * opens instead. Below API 23 nothing happens.
     */
    private fun setBrightness() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(Settings.System.canWrite(this)) {
                val b = this.brightnessProgress / 255.0f
                val lp = this.window.attributes
                lp.screenBrightness = b
                this.window.attributes = lp
            } else {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:$packageName")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }
    }

    /**
     * Shows the loaded interstitial when there is one, and otherwise displays the page directly.
     * When ads are on, it restarts the timer, so the next ad is due 300000 ms (five minutes)
     * later.
     */
    private fun showAd() {
        runOnUiThread {
            adTimerOver = false
            if(app.adsRemoved) {
                displayPageContent()
            } else {
                if(interstitialAdMob != null) {
                    setCallBack()
                    interstitialAdMob?.show(this)
                } else {
                    displayPageContent()
                }
                adTimerHandler?.removeCallbacks(adTimerRunnable!!)
                adTimerHandler?.postDelayed(adTimerRunnable!!, 300000L)
            }
        }
    }

    /**
     * Every outcome of showing the ad ends in a page display: dismissal shows the page, and a
     * failure goes through the first-load path or shows the page. The shown ad is cleared once it
     * appears, so it is never shown twice.
     */
    private fun setCallBack() {
        interstitialAdMob?.setFullScreenContentCallback(object: FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() { displayPageContent() }
            override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                adLoadingInProgress = false
                // The ad that failed is dropped, so the page shows without it and is not retried.
                interstitialAdMob = null
                if(!firstPageLoaded) {
                    handleFirstTimeLoading()
                } else {
                    displayPageContent()
                }
            }
            override fun onAdShowedFullScreenContent() { interstitialAdMob = null }
        })
    }

    /**
     * Marks a load as in progress and the ad timer as over, then starts loading an interstitial
     * for the next chapter load to use.
     */
    private fun prepareAds() {
        runOnUiThread {
            adLoadingInProgress = true
            adTimerOver = true
            prepareAdMob()
        }
    }

    /**
     * Hides the loading layout and puts the current page on the left view. Unless this is the
     * first display from the intent, the page is either the chapter's last page or page 0.
     */
    private fun displayPageContent() {
        runOnUiThread {
            isLoadingLayout = false
            findViewById<ViewAnimator>(R.id.book_reader_page_animator).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.book_reader_loading_layout).visibility = View.GONE
            if(this.chapter != null) {
                if(!isPageInitiatedFromIntent) {
                    if(isSetCurrentPageToLastPage) {
                        pageId = chapter!!.pages.size - 1
                        isSetCurrentPageToLastPage = false
                    } else {
                        pageId = 0
                    }
                }
                val tempView = findViewById<PaperView>(R.id.book_reader_left_page)
                setPage(tempView)
                // The left page view is child 0, so a flip is needed only when child 1 is on
                // screen; (1 + 1) % 2 gives 0.
                if(findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild != 0)
                {
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild = (findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild + 1) % 2
                }
                refreshViews()
            }
            if(isPageInitiatedFromIntent) isPageInitiatedFromIntent = false
            firstPageLoaded = true
        }
    }

    /**
     * Loads an interstitial for the ad unit id. Both outcomes clear the in-progress flag and,
     * before the first page, retry the first display, so a failed ad does not block reading.
     */
    private fun prepareAdMob() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, adIdInterstitial, adRequest, object: InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                log(loadAdError.message)
                interstitialAdMob = null
                adLoadingInProgress = false
                if(!firstPageLoaded) {
                    handleFirstTimeLoading()
                }
            }
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                log("Ad was loaded.")
                interstitialAdMob = interstitialAd
                adLoadingInProgress = false
                if(!firstPageLoaded) {
                    handleFirstTimeLoading()
                }
            }
        })
    }

    /**
     * Called by both the chapter parse and the ad load. It proceeds only once the chapter is
     * parsed and no ad load is pending, so whichever finishes second triggers showAd.
     */
    private fun handleFirstTimeLoading() {
        if(pageLoaded && !adLoadingInProgress) {
            showAd()
        }
    }
}
