/*
 * Runs the launch screen end to end under Robolectric. Each test builds LaunchActivity, sometimes
 * with notification extras, and waits for its tab bar to fill from the store data. It then clicks
 * rows, menu items, dialog buttons or back, and checks the started intent, the shown dialog, the
 * preferences or the files in filesDir. The @Before step writes preference flags that keep a plain
 * launch free of store updates and first-launch dialogs, so a test that needs one of them removes
 * or changes the matching key before launching. The helpers launch, rowTitles, turnTo and tapRow
 * each act and then wait on a view condition, because the tabs and their rows fill in after setup
 * returns. Several tests launch the screen many times against the shared app object, reading each
 * started intent through nextStartedActivity.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.sylanix.apps.tamil.Siddha.history.articles.ArticleViewActivity
import com.sylanix.apps.tamil.Siddha.history.articles.ArticlesListActivity
import com.sylanix.apps.tamil.Siddha.history.dialog.ExitDialog
import com.sylanix.apps.tamil.Siddha.history.dialog.HelpUsDialog
import com.sylanix.apps.tamil.Siddha.history.dialog.RateNowDialog
import com.sylanix.apps.tamil.Siddha.history.dialog.SearchDialog
import com.sylanix.apps.tamil.Siddha.history.notif.NotificationReceiver
import com.sylanix.apps.tamil.Siddha.history.services.AudioBookMediaPlayerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaunchJobsTest {

    /**
     * A stored StoreVersion of 99 is above the server's version 2, which the update test waits
     * for. TotalTimesPlayed 0 keeps the rating prompt away, and the rating test sets it to 5 to
     * bring the prompt up.
     */
    @Before
    fun quietLaunch() {
        // No store update and no first-launch notices unless a test asks for them.
        prefs.edit().putInt("StoreVersion", 99).putBoolean("IS_WHATS_NEW_SHOWN_57", true)
            .putBoolean("IS_BOOKMARK_RESET_SHOWN", true).putInt("TotalTimesPlayed", 0).commit()
    }

    /**
     * Builds LaunchActivity with Robolectric's setup(), so the activity runs through create, start
     * and resume, with any extras merged into its intent. It returns only after the tab bar has at
     * least one tab, so callers can look up tabs and rows straight away.
     */
    private fun launch(extras: Bundle? = null): LaunchActivity {
        val intent = Intent(app, LaunchActivity::class.java)
        extras?.let { intent.putExtras(it) }
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        waitFor("the store tabs") { activity.findViewById<TabLayout>(R.id.tabLayout).tabCount > 0 }
        return activity
    }

    /**
     * Reads the section title of each attached child of the list, which defaults to the home list.
     * Only views currently laid out are read, so rows scrolled out of view are not included.
     */
    private fun rowTitles(activity: LaunchActivity, rows: RecyclerView = activity.findViewById(R.id.articles_home_list)): List<String> {
        waitFor("the tab's rows") { rows.childCount > 0 }
        return (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.fragment_section_title).text.toString() }
    }

    /** Turns the pager to the tab and waits for that tab's fragment to show; gives its view. */
    private fun turnTo(activity: LaunchActivity, index: Int): View {
        // Passing false for smoothScroll changes the page at once, with no scroll animation to
        // wait out.
        activity.findViewById<ViewPager2>(R.id.book_launch_viewpager).setCurrentItem(index, false)
        var tab: View? = null
        waitFor("tab $index") {
            // The fragment is matched by its INDEX argument and must be resumed. ViewPager2 keeps
            // neighbouring fragments created but resumes only the current one, so this picks the
            // visible tab.
            tab = activity.supportFragmentManager.fragments.firstOrNull { it.isResumed && it.arguments?.getInt("INDEX") == index }?.view
            tab != null
        }
        return tab!!
    }

    /**
     * Clicks the attached row whose title equals the given text. first throws
     * NoSuchElementException when no row matches, which fails the test.
     */
    private fun tapRow(activity: LaunchActivity, title: String) {
        val rows = activity.findViewById<RecyclerView>(R.id.articles_home_list)
        rowTitles(activity)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.fragment_section_title).text == title }.performClick()
        waitFor("the tap") { true }
    }

    /**
     * The !! turns a missing start into a NullPointerException, so the test fails at the point
     * where it expected a screen to open.
     */
    private fun started(): Intent = nextStartedActivity()!!

    /**
     * Every value goes in as a String, ids included. For example, "1028" is a string extra, not an
     * int. When a key repeats, the later pair overwrites the earlier one.
     */
    private fun extras(vararg pairs: Pair<String, String>) = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }

    @Test
    fun storeShowsBundledTabsThenTheServersNewerStore() {
        val bundled = launch()
        val tabs = bundled.findViewById<TabLayout>(R.id.tabLayout)
        // The tab labels and their order come from the store the app ships with, so reordering its
        // categories changes this expected list.
        assertEquals(listOf("சித்தர்கள்", "ஆடியோ புத்தகங்கள்", "எமது பிற செயலிகள்", "கட்டுரைகள்"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("முகப்பு", bundled.supportActionBar!!.title)
        assertTrue(rowTitles(bundled).containsAll(listOf("சித்தர்கள் வரலாறு", "போகர் சித்தர் வரலாறு")))
        // The server-only title is absent, which shows that StoreVersion 99 kept the launch on the
        // shipped store.
        assertFalse(app.storeData.categories[0].pageData.any { it.title == "அகத்தியர் அருள்வாக்கு" })

        // After a rotation recreates the screen, the audio books' tab keeps its own books.
        val rotated = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // Built from a plain intent rather than launch(), so the tab wait is repeated here.
        waitFor("the store tabs") { rotated.get().findViewById<TabLayout>(R.id.tabLayout).tabCount > 0 }
        turnTo(rotated.get(), 1)
        // recreate() destroys and rebuilds the activity the way a configuration change does. Tab 1
        // must still list its single book, not the first tab's rows.
        val again = rotated.recreate().get()
        waitFor("the store tabs") { again.findViewById<TabLayout>(R.id.tabLayout).tabCount > 0 }
        // The rows are read from the tab's own view, because activity.findViewById returns the
        // first matching list in the hierarchy, which can belong to another tab.
        assertEquals(listOf("போகர் சித்தர் வரலாறு"), rowTitles(again, turnTo(again, 1).findViewById(R.id.articles_home_list)))

        // A clean install stores no version: the server's store is newer, is saved and replaces the tabs.
        prefs.edit().remove("StoreVersion").commit()
        val updated = launch()
        // With the key removed the stored version reads as 0, below the server's 2. The launch
        // therefore fetches the newer store and saves its version.
        waitFor("the store update") { prefs.getInt("StoreVersion", 0) == 2 }
        waitFor("the new book in the tab") { app.storeData.categories[0].pageData.any { it.title == "அகத்தியர் அருள்வாக்கு" } }
        // This is a plain text match, so a change in the saved JSON's spacing after the colon
        // would break it.
        assertTrue(File(updated.filesDir, "store_tamil.json").readText().contains("\"version\": 2"))

        // The refresh button rebuilds the tab's pager and stays on the tab.
        val pager = updated.findViewById<ViewPager2>(R.id.book_launch_viewpager)
        // The old adapter is kept so the rebuild can be detected by identity: a new adapter
        // instance, not just changed items.
        val adapter = pager.adapter
        updated.findViewById<ImageView>(R.id.fragment_category_refresh_btn).performClick()
        waitFor("the rebuilt tabs") { pager.adapter !== adapter }
        // currentItem 0 shows that the pager stayed on the first tab after the rebuild.
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun otherAppsTabAndPromoScreenListThePromoFileAndOpenTheStore() {
        val activity = launch()
        // The user turns to the next tab and back while the promo file is on its way.
        turnTo(activity, 2)
        // Leaving tab 2 for tab 1 and coming back while the promo file is loading checks that the
        // rows still arrive once the fragment resumes again.
        activity.findViewById<ViewPager2>(R.id.book_launch_viewpager).setCurrentItem(1, false)
        ShadowLooper.idleMainLooper()
        // Thread.sleep gives real background threads time to run, which idling the main looper
        // alone does not.
        Thread.sleep(500)
        val tab = turnTo(activity, 2)
        val rows = tab.findViewById<RecyclerView>(R.id.articles_home_list)
        // Both conditions are needed: attached rows to click, and all five promo items in the
        // adapter.
        waitFor("the promo rows") { rows.childCount > 0 && rows.adapter!!.itemCount == 5 }
        // Picks the first row that has a promo app title view and skips rows that have none.
        val app = (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<View>(R.id.fragment_promo_app_title) != null }
        app.performClick()
        // Moves the main looper's clock on by 500 ms so the delayed click handling can run before
        // the market intent is expected.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        waitFor("the click animation") { nextStartedActivity()?.dataString?.startsWith("market://details?id=") == true }

        // Built with no extras, the promo screen must list the same five items.
        val promo = Robolectric.buildActivity(PromotionalActivity::class.java).setup().get()
        val list = promo.findViewById<RecyclerView>(R.id.promotional_list)
        waitFor("the promo screen") { list.adapter?.itemCount == 5 }
    }

    @Test
    fun bookTapsAskReadOrListenOpenTheShelfBookOrThePreview() {
        val activity = launch()
        // Book 1031 is not on the shelf, so tapping it shows a choice dialog. Its positive button
        // opens the preview and sets 1031 as the app's current book data.
        tapRow(activity, "போகர் சித்தர் வரலாறு")
        val choice = shownDialog() as AlertDialog
        assertEquals("கேட்க", choice.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        pressAlertButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(BookPreviewActivity::class.java.name, started().component!!.className)
        assertEquals(1031, app.bookData!!.id)

        // A shelf book such as 1028 opens the reader directly, with no dialog. The intent carries
        // book 1028, section 1 and background 1.
        tapRow(activity, "சித்தர்கள் வரலாறு")
        val reader = started()
        assertEquals(BookReaderActivity::class.java.name, reader.component!!.className)
        assertEquals(1028, reader.getIntExtra("BookId", 0))
        assertEquals(1, reader.getIntExtra("SectionId", 0))
        // The packaged book's shelf record keeps the reader's own default background (Night).
        assertEquals(1, reader.getIntExtra("BackgroundId", 0))
    }

    @Test
    fun previewDownloadsTheBookOntoTheShelfOrSaysItFailed() {
        // Loads the shipped store JSON straight from assets, so setBookData(1032) can find the
        // book without running the launch screen.
        app.loadStoreJSON(org.json.JSONObject(app.assets.open("store_tamil.json").bufferedReader().readText()))
        app.setBookData(1032)
        val preview = Robolectric.buildActivity(BookPreviewActivity::class.java).setup().get()
        assertEquals("திருமூலர் திருமந்திரம்", preview.findViewById<TextView>(R.id.book_preview_title_text).text)
        val download = preview.findViewById<Button>(R.id.book_preview_download_btn)
        download.performClick()
        // The progress dialog must already be showing right after the click, before the download
        // ends.
        assertTrue(shownDialog() is com.sylanix.apps.tamil.Siddha.history.dialog.ProgressBarDialog)
        waitFor("the download") { download.text == "COMPLETED" }
        // A finished download writes the book under a folder named by its id in filesDir and adds
        // that id to the shelf.
        assertTrue(File(preview.filesDir, "1032/section1.bml").exists())
        assertTrue(1032 in app.shelfBookIds)
        pressAlertButton(AlertDialog.BUTTON_POSITIVE)
        val reader = started()
        assertEquals(BookReaderActivity::class.java.name, reader.component!!.className)
        assertEquals(1032, reader.getIntExtra("BookId", 0))

        // A book the server does not have: the download fails and says so, and nothing is shelved.
        app.setBookData(com.sylanix.apps.tamil.Siddha.history.data.BookData(id = 9999, title = "x", downloadSize = 1))
        val failing = Robolectric.buildActivity(BookPreviewActivity::class.java).setup().get()
        failing.findViewById<Button>(R.id.book_preview_download_btn).performClick()
        // The failure shows only as a toast, and the download button stays enabled so the user can
        // try again.
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "Download failed" }
        assertTrue(failing.findViewById<Button>(R.id.book_preview_download_btn).isEnabled)
        assertFalse(9999 in app.shelfBookIds)
    }

    @Test
    fun toolbarSearchRefusesShortWordsAndListsMatchingBooks() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.action_search)
        val dialog = shownDialog() as SearchDialog
        // A short word is refused: the dialog stays open and its title becomes the search_not_good
        // text.
        dialog.findViewById<EditText>(R.id.searchEditText).setText("போ")
        dialog.findViewById<Button>(R.id.okDialogBtn).performClick()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.search_not_good), dialog.findViewById<TextView>(R.id.titleDialogTxt).text)
        dialog.findViewById<EditText>(R.id.searchEditText).setText("போகர்")
        dialog.findViewById<Button>(R.id.okDialogBtn).performClick()
        // The accepted word travels as the KEYWORD string extra, and the results screen is then
        // built from that same intent.
        val search = started()
        assertEquals("போகர்", search.getStringExtra("KEYWORD"))

        val results = Robolectric.buildActivity(StoreSearchActivity::class.java, search).setup().get()
        val list = results.findViewById<RecyclerView>(R.id.book_store_search_list)
        // Exactly one attached row must match the keyword.
        waitFor("the results") { list.childCount == 1 }
        assertEquals("போகர் சித்தர் வரலாறு", list.getChildAt(0).findViewById<TextView>(R.id.fragment_section_title).text)

        // A keyword with no match shows the not-available text instead of rows.
        val none = Robolectric.buildActivity(StoreSearchActivity::class.java, Intent(app, StoreSearchActivity::class.java)
            .putExtra("KEYWORD", "இல்லாதது")).setup().get()
        assertEquals(View.VISIBLE, none.findViewById<TextView>(R.id.book_store_search_not_available_text).visibility)
    }

    @Test
    fun menuItemsDoTheirActions() {
        val activity = launch()
        // Clicks a menu item and returns the next started intent, or null when the item only
        // showed a dialog or did nothing.
        fun click(id: Int): Intent? {
            shadowOf(activity).clickMenuItem(id)
            waitFor("the item") { true }
            return nextStartedActivity()
        }
        assertEquals(BookmarkActivity::class.java.name, click(R.id.action_bookmark)!!.component!!.className)
        // With no LastRead keys saved, last read starts nothing and shows an alert titled with the
        // no-page message.
        assertEquals(null, click(R.id.action_last_read))
        assertEquals("No last read page", (shownDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // Once the three LastRead ids are saved, they come back as the BookId, ChapterId and
        // PageId extras: 1028, 2 and 1.
        prefs.edit().putInt("LastReadBookId", 1028).putInt("LastReadChapterId", 2).putInt("LastReadPageId", 1).commit()
        val lastRead = click(R.id.action_last_read)!!
        assertEquals(listOf(1028, 2, 1), listOf("BookId", "ChapterId", "PageId").map { lastRead.getIntExtra(it, -1) })
        // Last heard starts nothing until lastPlayedAudioBookId is set. Once set to 1031, it opens
        // the player from the launch screen and makes 1031 the current audio book.
        assertEquals(null, click(R.id.action_last_heard))
        app.lastPlayedAudioBookId = 1031
        val heard = click(R.id.action_last_heard)!!
        assertEquals(AudioBookMediaPlayerActivity::class.java.name, heard.component!!.className)
        assertEquals(app.audioBookIntentFromLaunch, heard.getStringExtra("MediaPlayerIntentFrom"))
        assertEquals(1031, app.audioBookData!!.id)

        assertEquals(Intent.ACTION_SENDTO, click(R.id.action_mail)!!.action)
        assertEquals("market://details?id=${activity.packageName}", click(R.id.action_rate_app)!!.dataString)
        assertTrue(click(R.id.action_more_apps)!!.dataString!!.startsWith("https://play.google.com/store/apps/dev"))
        assertTrue(click(R.id.action_facebook)!!.dataString!!.contains("facebook.com"))
        // The help dialog's mail button both closes the dialog and starts a mail intent.
        click(R.id.action_help)
        val help = shownDialog() as HelpUsDialog
        help.findViewById<Button>(R.id.helpUsMailBtn).performClick()
        assertFalse(help.isShowing)
        assertEquals(Intent.ACTION_SENDTO, started().action)
    }

    @Test
    fun notificationExtrasOpenTheirTargets() {
        // Each call launches a fresh LaunchActivity with the given extras and returns what that
        // launch started, or null.
        fun opened(extras: Bundle): Intent? {
            launch(extras)
            return nextStartedActivity()
        }
        // app_id alone opens the promo screen. When title, description and image are added, the
        // launch shows a dialog instead and starts nothing until its positive button opens the
        // store page.
        assertEquals(PromotionalActivity::class.java.name, opened(extras("app_id" to "com.x"))!!.component!!.className)
        assertEquals(null, opened(extras("app_id" to "com.x", "app_title" to "T", "app_description" to "D", "app_image_url" to "https://cdn.example/promo/a.png")))
        pressAlertButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.x", started().dataString)
        // With is_youtube, the id is turned into a vnd.youtube URI.
        assertEquals("vnd.youtube:abc", opened(extras("is_youtube" to "true", "id" to "abc"))!!.dataString)
        val html = opened(extras("html_link" to "https://cdn.example/page.html"))!!
        assertEquals("https://cdn.example/page.html", html.getStringExtra("notif_url"))
        // Book 1028 is on the shelf, so it opens the reader at chapter 2. Book 1032 is not, so its
        // intent carries IS_BOOK_PROMO and 1032 becomes the current book data.
        val shelved = opened(extras("book_promo_id" to "1028", "book_promo_chapter_id" to "2"))!!
        assertEquals(listOf(BookReaderActivity::class.java.name, "2"), listOf(shelved.component!!.className, "${shelved.getIntExtra("ChapterId", 0)}"))
        val promo = opened(extras("book_promo_id" to "1032"))!!
        assertTrue(promo.getBooleanExtra("IS_BOOK_PROMO", false))
        assertEquals(1032, app.bookData!!.id)
        // An upper-case TRUE is accepted for audio_book. Without a book_id, nothing starts.
        val audio = opened(extras("audio_book" to "TRUE", "book_id" to "1031"))!!
        assertEquals(AudioBookMediaPlayerActivity::class.java.name, audio.component!!.className)
        assertEquals(null, opened(extras("audio_book" to "true")))
        // Each list key gives its own TYPE extra. The expected values are 6, 7 and 8, in the order
        // tag_id, category_id, keyword.
        val lists = listOf("tag_id", "category_id", "keyword").map { key ->
            opened(extras("tamil_articles" to "true", key to "3"))!!.getIntExtra("TYPE", 0)
        }
        assertEquals(listOf(6, 7, 8), lists)
        // An article_id opens the article view with ARTICLE_ID 5 rather than a list.
        val article = opened(extras("tamil_articles" to "true", "article_id" to "5"))!!
        assertEquals(listOf(ArticleViewActivity::class.java.name, "5"), listOf(article.component!!.className, "${article.getIntExtra("ARTICLE_ID", 0)}"))
        assertEquals(ArticlesListActivity::class.java.name, opened(extras("tamil_articles" to "true", "tag_id" to "1"))!!.component!!.className)
    }

    @Test
    fun ratingPromptRecordsEachAnswer() {
        // Each pair is a rating-dialog button and the state it must leave behind. Rate now sets
        // IsUserRated and opens the market, later puts TotalTimesPlayed back to 0, and the third
        // button sets IsUserDenied.
        for ((button, check) in listOf<Pair<Int, () -> Boolean>>(
            R.id.rateNowDialogBtn to { prefs.getBoolean("IsUserRated", false) && nextStartedActivity()!!.dataString!!.startsWith("market:") },
            R.id.rateLaterDialogBtn to { prefs.getInt("TotalTimesPlayed", -1) == 0 },
            R.id.notRatingDialogBtn to { prefs.getBoolean("IsUserDenied", false) }
        )) {
            // Every round sets five plays and clears both answer keys, so the previous round's
            // answer does not suppress this round's prompt.
            prefs.edit().putInt("TotalTimesPlayed", 5).remove("IsUserRated").remove("IsUserDenied").commit()
            launch()
            val dialog = shownDialog() as RateNowDialog
            dialog.findViewById<Button>(button).performClick()
            assertFalse(dialog.isShowing)
            assertTrue(check())
        }
        // The last round left IsUserDenied set, so five plays no longer bring up the prompt.
        prefs.edit().putInt("TotalTimesPlayed", 5).commit()
        launch()
        assertFalse(shownDialog() is RateNowDialog)
    }

    @Test
    fun aLaunchThatReceivesTheStoreUpdateHandlesItsIntentOnce() {
        fun launchWithUpdate(extras: Bundle): LaunchActivity {
            // Removing both the stored version and the saved store file makes every launch fetch
            // the server's store, so the intent handling runs while the update is in progress.
            prefs.edit().remove("StoreVersion").commit()
            File(app.filesDir, "store_tamil.json").delete()
            val activity = launch(extras)
            waitFor("the store update") { app.storeData.categories[0].pageData.any { it.title == "அகத்தியர் அருள்வாக்கு" } }
            return activity
        }
        launchWithUpdate(extras("book_marks" to "true"))
        assertEquals(BookmarkActivity::class.java.name, started().component!!.className)
        // A null here shows that the extras were acted on only once, not again when the updated
        // store arrived.
        assertEquals(null, nextStartedActivity())
        launchWithUpdate(extras("book_promo_id" to "1028"))
        assertEquals(BookReaderActivity::class.java.name, started().component!!.className)
        assertEquals(null, nextStartedActivity())

        prefs.edit().putInt("TotalTimesPlayed", 5).commit()
        launchWithUpdate(Bundle())
        // Even with a store update during launch, exactly one rating dialog may be showing, and
        // clicking it leaves none.
        val prompts = ShadowDialog.getShownDialogs().filter { it is RateNowDialog && it.isShowing }
        assertEquals(1, prompts.size)
        prompts[0].findViewById<Button>(R.id.rateNowDialogBtn).performClick()
        assertFalse(ShadowDialog.getShownDialogs().any { it is RateNowDialog && it.isShowing })
    }

    @Test
    fun backWithAdsOpensTheExitDialogWhichStopsTheAudio() {
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("the tabs") { controller.get().findViewById<TabLayout>(R.id.tabLayout).tabCount > 0 }
        // Back does not finish the activity at once. It shows ExitDialog, and the activity keeps
        // running until the yes button is pressed.
        controller.get().onBackPressed()
        val exit = shownDialog() as ExitDialog
        assertFalse(controller.get().isFinishing)
        exit.findViewById<Button>(R.id.exitDialogYesBtn).performClick()
        assertTrue(controller.get().isFinishing)
        // The yes button also stops the audio book service, read back as the next stopped service
        // recorded by the app's shadow.
        assertEquals(AudioBookMediaPlayerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun firstLaunchNoticesTheHourlyReminderAndTheShortcuts() {
        // Clearing both notice flags and saving a reader bookmark string brings up the bookmark
        // reset notice and the what's-new handling on this launch.
        prefs.edit().remove("IS_WHATS_NEW_SHOWN_57").remove("IS_BOOKMARK_RESET_SHOWN")
            .putString("PrefReaderBookmarks", "1028~1~t~1~c~0~0~2~0~false~text").commit()
        launch()
        assertEquals(app.getString(R.string.bookmark_reset_user_text), shownAlertMessage())
        assertTrue(app.isWhatsNewShown)
        val receiver = ComponentName(app, NotificationReceiver::class.java)
        // The first launch enables the notification receiver and schedules exactly one alarm that
        // repeats every hour.
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(receiver))
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval)

        // The reminder brings the reader back to the book last read, through the "last_read" shortcut.
        prefs.edit().putInt("LastReadBookId", 1028).commit()
        // Calls the receiver directly with an empty intent. With LastReadBookId 1028 saved, it
        // posts one notification titled with that book's title.
        NotificationReceiver().onReceive(app, Intent())
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("சித்தர்கள் வரலாறு", shadowOf(notification).contentTitle)
        // The notification's content intent carries last_read as the string "true". Launching with
        // those extras opens the reader.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("true", tap.getStringExtra("last_read"))
        launch(tap.extras)
        assertEquals(BookReaderActivity::class.java.name, started().component!!.className)
        launch(extras("book_marks" to "true"))
        assertEquals(BookmarkActivity::class.java.name, started().component!!.className)
        app.lastPlayedAudioBookId = 1031
        launch(extras("last_heard" to "true"))
        assertEquals(AudioBookMediaPlayerActivity::class.java.name, started().component!!.className)
    }
}
