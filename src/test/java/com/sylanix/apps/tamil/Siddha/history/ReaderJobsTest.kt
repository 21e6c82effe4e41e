/*
 * Runs BookReaderActivity and the screens it starts under Robolectric. Positions are checked as a
 * heading plus an "index/total" label built from the PaperView that the page animator is showing.
 * Each test opens the packaged book from its shelf record and waits until the loading layout is
 * gone and a page is laid out. It then swipes, uses drawer or tool items, or answers dialogs. The
 * bookmark and book-search screens are built from the intents the reader starts, and reopening the
 * reader from their intents checks the round trip. The @Before step marks the gesture tour as
 * shown, so only the tour test meets it.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.sylanix.apps.tamil.Siddha.history.dialog.ReadSettingsDialog
import com.sylanix.apps.tamil.Siddha.history.dialog.SearchDialog
import com.sylanix.apps.tamil.Siddha.history.dialog.TourDialog
import com.sylanix.apps.tamil.Siddha.history.fragments.FragmentBookMarkReader
import com.sylanix.apps.tamil.Siddha.history.view.PaperView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/*
 * The book reader's jobs through its own screens: the packaged book 1028 (two sections of two
 * chapters, two pages each at the default 320x470 screen and medium font), paging, the drawer,
 * the reading tools, page bookmarks, search in the book, last read and the first-open tour.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderJobsTest {
    /**
     * The chapter headings in reading order, section 1's two followed by section 2's two. Tests
     * index into this list and build the expected page labels from it.
     */
    private val titles = listOf("சித்தர் என்பவர் யார்", "பதினெண் சித்தர்கள்", "திருமூலர்", "போகர்")

    @Before
    fun skipTour() {
        prefs.edit().putBoolean("IS_GESTURE_HELP_SHOWN", true).commit()
    }

    /** The intent with which the launch screen's shelf opens the packaged book. */
    private fun shelfIntent() = Intent(app, BookReaderActivity::class.java).also {
        // The packaged book must be added first, otherwise first finds no record for 1028 and
        // throws.
        app.addPackagedBookToShelf()
        app.shelfBooks.first { it.bookId == 1028 }.setValuesToIntent(it)
    }

    /** Starts the reader and waits for its first page (after the ad stand-in's "no ad"). */
    private fun open(intent: Intent? = shelfIntent()): BookReaderActivity =
        Robolectric.buildActivity(BookReaderActivity::class.java, intent).setup().get().also { loaded(it) }

    /**
     * A page counts as ready only when the loading layout is gone and the displayed PaperView has
     * a page to read.
     */
    private fun loaded(reader: BookReaderActivity) = waitFor("the page") {
        reader.findViewById<View>(R.id.book_reader_loading_layout).visibility == View.GONE && shown(reader).page != null
    }

    /** The page view the animator shows. */
    private fun shown(reader: BookReaderActivity): PaperView =
        reader.findViewById<ViewAnimator>(R.id.book_reader_page_animator).let { it.getChildAt(it.displayedChild) as PaperView }

    /**
     * For example, the second page of the first chapter reads as that chapter's heading followed
     * by "2/2".
     */
    private fun where(reader: BookReaderActivity) = shown(reader).let { "${it.page!!.heading} ${it.pageIndex}/${it.totalPages}" }

    private fun swipe(reader: BookReaderActivity, forward: Boolean) {
        val animator = reader.findViewById<ViewAnimator>(R.id.book_reader_page_animator)
        // A forward swipe drags left from x 300 to x 100, and a backward swipe drags right from
        // 100 to 300. Both happen at y 200, with 10 ms between down and up.
        val (from, to) = if (forward) 300f to 100f else 100f to 300f
        animator.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 200f, 0))
        animator.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, to, 200f, 0))
        // Every swipe waits for a laid-out page, so a swipe at either end of the book must still
        // leave one showing.
        loaded(reader)
    }

    /** Runs the main looper with its clock moved on. */
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Idles the main looper after the click so that posted work, such as showing a dialog, runs
     * before the test reads the result.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** What the page view draws, text by text, on a canvas of the default screen's size. */
    private fun drawnTexts(page: PaperView) = Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)).let { canvas ->
        page.draw(canvas)
        // Reads back every drawText call that the canvas shadow recorded, in draw order.
        shadowOf(canvas).let { c -> (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it) } }
    }

    @Test
    fun packagedBookOpensOnItsFirstPage() {
        val reader = open()
        val left = reader.findViewById<PaperView>(R.id.book_reader_left_page)
        assertEquals(left, shown(reader))
        assertEquals(titles[0], left.page!!.heading)
        assertTrue(left.page!!.commands.any { it.type == CommandType.Paragraph && it.script.startsWith("சித்தர் என்ற சொல்") })
        assertEquals(1, left.pageIndex)
        assertEquals(2, left.totalPages)
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.book_reader_page_animator).visibility)
        // the engine draws the heading, the page's lines and the page number
        val drawn = drawnTexts(left).map { it.text }
        // In draw order the heading comes first and the page number last, written as "index /
        // total" with spaces.
        assertEquals(titles[0], drawn.first())
        assertTrue(drawn.contains("சித்தர் என்ற சொல் சித்தி பெற்றவர் என்ற பொருளைத் தருகிறது."))
        assertEquals("1 / 2", drawn.last())
    }

    @Test
    fun swipesCrossChaptersAndSectionsAndStopAtBothEnds() {
        val reader = open()
        // Eight labels in all: four chapters of two pages each.
        val pages = titles.flatMap { listOf("$it 1/2", "$it 2/2") }
        // On the first page a backward swipe only shows a toast and leaves the page in place.
        swipe(reader, false)
        assertEquals("You are at beginning of the book", ShadowToast.getTextOfLatestToast())
        val forward = mutableListOf(where(reader))
        // Seven forward swipes go from the first chapter's 1/2 to the last chapter's 2/2. Along
        // the way they cross from section 1 into section 2 between the second and third headings.
        repeat(7) { swipe(reader, true); forward.add(where(reader)) }
        assertEquals(pages, forward)
        // One more forward swipe at the end only shows a toast, and the page stays the same.
        swipe(reader, true)
        assertEquals("You are at end of the book", ShadowToast.getTextOfLatestToast())
        assertEquals(pages.last(), where(reader))
        val back = mutableListOf(where(reader))
        repeat(7) { swipe(reader, false); back.add(where(reader)) }
        assertEquals(pages.reversed(), back)
    }

    @Test
    fun drawerJumpsToAChapter() {
        val reader = open()
        val list = reader.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
        click(reader, R.id.book_reader_menu_nav_drawer)
        // header, section 1, its two chapters, section 2: tap section 2, then its second chapter
        assertEquals(1, list.headerViewsCount)
        // In flat positions the header is 0, section 1 is 1, its chapters are 2 and 3, and section
        // 2 is 4. Once section 2 is expanded, position 6 is its second chapter.
        list.performItemClick(null, 4, 0)
        assertTrue(list.isGroupExpanded(1))
        list.performItemClick(null, 6, 0)
        loaded(reader)
        assertEquals("${titles[3]} 1/2", where(reader))
        // Child 1 of group 1 is the chapter just opened, and its row is drawn in bold.
        val marked = list.expandableListAdapter.getChildView(1, 1, true, null, list) as TextView
        // A null typeface counts as style 0, normal.
        assertEquals(Typeface.BOLD, marked.typeface?.style ?: 0)
    }

    private fun settings(reader: BookReaderActivity): ReadSettingsDialog {
        click(reader, R.id.book_reader_menu_tools)
        return shownDialog() as ReadSettingsDialog
    }

    /**
     * Opens a fresh tools dialog for each change, sets one spinner and waits for the relaid page.
     */
    private fun choose(reader: BookReaderActivity, spinner: Int, position: Int) {
        settings(reader).findViewById<Spinner>(spinner).setSelection(position)
        loaded(reader)
    }

    @Test
    fun toolsResetAndRotateRelayThePages() {
        val reader = open()
        swipe(reader, true)
        val left = reader.findViewById<PaperView>(R.id.book_reader_left_page)
        // The engine and page objects are kept so that a relayout can be seen by identity: each
        // one must be a new object.
        var engine = left.engine
        // opening the tools keeps the page
        settings(reader)
        // A second on the clock lets delayed work run, showing that merely opening the tools does
        // not relay the page.
        later(1000)
        assertEquals("${titles[0]} 2/2", where(reader))
        assertTrue(engine === left.engine)
        var page = left.page
        fun relaid(what: String) {
            assertNotSame(what, engine, left.engine)
            assertNotSame(what, page, left.page)
            engine = left.engine
            page = left.page
        }
        choose(reader, R.id.spinnerFontSize, 0)
        relaid("very small font")
        // The very small font fits the chapter on one page and the very large font needs three,
        // against two at the medium default.
        assertEquals(1, left.totalPages)
        choose(reader, R.id.spinnerFontSize, 4)
        relaid("very large font")
        assertEquals(3, left.totalPages)
        choose(reader, R.id.spinnerFontFace, 1)
        relaid("font face")
        // the face's font holds every letter of the page it draws
        val drawn = drawnTexts(left)
        // The drawn typeface's family name is opened as an asset path. java.awt then checks that
        // this font can draw every drawn character, since canDisplayUpTo returns -1 only when all
        // of them can.
        val face = app.assets.open(shadowOf(drawn[0].paint.typeface).fontDescription.familyName)
        val text = drawn.joinToString("") { it.text }
        assertEquals(-1, java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, face).canDisplayUpTo(text))
        // an image background is fetched into filesDir, then shown
        choose(reader, R.id.spinnerMode, PageLayout.Green.value)
        val root = reader.findViewById<View>(R.id.book_reader_page_root_layout)
        waitFor("the green background") { root.background is BitmapDrawable }
        assertTrue(File(app.filesDir, "bg_green.png").exists())
        // Reset asks for confirmation. Once accepted, the page is relaid at two pages on a black
        // color background.
        click(reader, R.id.navMenuReset)
        assertEquals("Do you want to reset the settings to default?", shownAlertMessage())
        pressAlertButton(AlertDialog.BUTTON_POSITIVE)
        loaded(reader)
        relaid("reset")
        assertEquals(2, left.totalPages)
        assertEquals(Color.BLACK, (root.background as ColorDrawable).color)
        // Rotate requests landscape orientation and lays out the page again.
        click(reader, R.id.book_reader_menu_rotate)
        loaded(reader)
        relaid("rotate")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.requestedOrientation)
    }

    @Test
    fun pageBookmarkShowsOpensAndIsDeleted() {
        val reader = open()
        swipe(reader, true)
        // Bookmarking the second page of the first chapter is confirmed with an alert.
        click(reader, R.id.book_reader_menu_bookmark)
        assertEquals("The page has been added to your favorites list.", shownAlertMessage())
        pressAlertButton(AlertDialog.BUTTON_POSITIVE)
        click(reader, R.id.navMenuBookmark)
        val bookmarks = Robolectric.buildActivity(BookmarkActivity::class.java, nextStartedActivity()).setup().get()
        val tabs = bookmarks.findViewById<TabLayout>(R.id.view_bookmark_tab_layout)
        assertEquals("Reader Book", tabs.getTabAt(0)!!.text)
        lateinit var rows: RecyclerView
        waitFor("the reader bookmarks") {
            val tab = bookmarks.supportFragmentManager.fragments.filterIsInstance<FragmentBookMarkReader>().firstOrNull()
            // The elvis return keeps the wait false until the reader-bookmarks fragment and its
            // list exist.
            rows = tab?.view?.findViewById(R.id.bookmarks_list_view) ?: return@waitFor false
            rows.childCount == 1
        }
        assertTrue(textsIn(rows.getChildAt(0)).contains(titles[0]))
        // Tapping the bookmark shows a dialog: the positive button reopens the saved page, and the
        // negative button deletes the bookmark.
        rows.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        pressAlertButton(AlertDialog.BUTTON_POSITIVE)
        val again = open(nextStartedActivity())
        assertEquals("${titles[0]} 2/2", where(again))
        rows.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        pressAlertButton(AlertDialog.BUTTON_NEGATIVE)
        waitFor("the empty list") { rows.childCount == 0 }
        assertTrue(app.readerBookMarks.isEmpty())
    }

    /**
     * Opens search from the drawer and moves the clock on 200 ms so the dialog is showing. It then
     * builds BookSearchActivity from the intent that the OK button started.
     */
    private fun search(reader: BookReaderActivity, word: String): ListView {
        click(reader, R.id.navMenuSearch)
        later(200)
        val dialog = shownDialog() as SearchDialog
        dialog.findViewById<EditText>(R.id.searchEditText).setText(word)
        dialog.findViewById<Button>(R.id.okDialogBtn).performClick()
        val found = Robolectric.buildActivity(BookSearchActivity::class.java, nextStartedActivity()).setup().get()
        val list = found.findViewById<ListView>(R.id.book_search_list)
        waitFor("the results") { list.adapter != null }
        return list
    }

    @Test
    fun searchListsTheChaptersThatHoldTheWordAndOpensOne() {
        val reader = open()
        val list = search(reader, "திருமூலர்")
        // "திருமூலரைப்" in section 2's chapter 2 does not hold the word: ர் and ரை differ
        waitFor("the rows") { list.childCount == 2 }
        // Each row's second text is a chapter heading, and the matches are the second and third
        // headings.
        assertEquals(titles.subList(1, 3), (0 until 2).map { textsIn(list.getChildAt(it))[1] })
        // Clicking the second row opens the reader at the first page of the third heading.
        list.performItemClick(list.getChildAt(1), 1, 1)
        val there = open(nextStartedActivity())
        assertEquals("${titles[2]} 1/2", where(there))
        val none = search(there, "இல்லாதசொல்")
        assertEquals("No results found!..", (none.emptyView as TextView).text.toString())
        assertEquals(View.VISIBLE, none.emptyView.visibility)
    }

    @Test
    fun lastReadReopensTheSavedPage() {
        val controller = Robolectric.buildActivity(BookReaderActivity::class.java, shelfIntent()).setup()
        val reader = controller.get()
        loaded(reader)
        // Three forward swipes reach the second heading's 2/2, and the pause records it. The swipe
        // after resume moves to the next chapter, yet last read still reopens the page recorded at
        // pause.
        repeat(3) { swipe(reader, true) }
        controller.pause().resume()
        swipe(reader, true)
        click(reader, R.id.navMenuLastRead)
        assertEquals("${titles[1]} 2/2", where(open(nextStartedActivity())))
    }

    @Test
    fun firstOpenRunsTheTourThenLaysOutThePage() {
        prefs.edit().putBoolean("IS_GESTURE_HELP_SHOWN", false).commit()
        val reader = Robolectric.buildActivity(BookReaderActivity::class.java, shelfIntent()).setup().get()
        val tour = shownDialog() as TourDialog
        val next = tour.findViewById<Button>(R.id.paginationBtn)
        // Seven clicks on next, each followed by a second on the clock, reach the last of eight
        // steps, where the button reads FINISH.
        repeat(7) { next.performClick(); later(1000) }
        assertEquals("8 of 8", tour.findViewById<TextView>(R.id.paginationTextView).text.toString())
        assertEquals("FINISH", next.text.toString())
        // No page is laid out while the tour is open, and the first page appears only after FINISH
        // closes the tour.
        assertNull(reader.findViewById<PaperView>(R.id.book_reader_left_page).page)
        next.performClick()
        later(1000)
        assertTrue(!tour.isShowing)
        loaded(reader)
        assertEquals("${titles[0]} 1/2", where(reader))
    }

    @Test
    fun drawerDownloadsFontsAndThemes() {
        val reader = open()
        // The wait needs all six font and background files in filesDir and shownDialog() to return
        // null, so any dialog left by the downloads must be gone.
        click(reader, R.id.navMenuDownloadFonts)
        click(reader, R.id.navMenuDownloadThemes)
        val files = listOf("fonts/NotoSerifTamil-Regular.ttf", "fonts/Lohit-Tamil.ttf", "bg_dark_grey.png", "bg_lite_grey.png", "bg_green.png", "bg_sepia.png")
        waitFor("the fonts and themes") { files.all { File(app.filesDir, it).exists() } && shownDialog() == null }
    }
}
