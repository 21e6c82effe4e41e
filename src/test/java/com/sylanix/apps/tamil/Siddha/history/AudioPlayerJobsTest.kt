/*
 * Robolectric tests for the audio-book player, using book 1031. setUp resets the global playback
 * state, tells the MediaPlayer shadow each chapter's address and duration, and binds the one
 * service instance. settle drives the main looper and Robolectric's clock, and hands each command
 * a screen starts to that service. until repeats settle in small steps until a condition holds.
 * Tests open screens through player or openPlayer, act through tap and seek, and read the shared
 * globals, the service's position and the views.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.sylanix.apps.tamil.Siddha.history.dialog.AudioBookMediaPlayerTimerDialog
import com.sylanix.apps.tamil.Siddha.history.dialog.ProgressBarDialog
import com.sylanix.apps.tamil.Siddha.history.fragments.FragmentBookMarkAudioBook
import com.sylanix.apps.tamil.Siddha.history.services.AudioBookMediaPlayerService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/**
 * The audio-book player (book 1031 on the stub server): the host plays the service's part of the
 * system (it runs the commands the screens start and connects their binding) and Robolectric's
 * MediaPlayer shadow stands in for the audio device, told the chapters' durations from the meta.
 */
@RunWith(RobolectricTestRunner::class)
class AudioPlayerJobsTest {
    /**
     * This is the one instance every screen binds to and every started command is given to.
     */
    private lateinit var service: AudioBookMediaPlayerService

    /**
     * The playback globals are top-level state. They are reset so each test starts with nothing
     * playing and no timer, whatever an earlier test left behind.
     */
    @Before
    fun setUp() {
        audioBookMediaPlayerState = "mediaPlayerNotStarted"
        currentPlayingBookId = 0; currentPlayingSectionId = 1; currentPlayingChapterId = 1
        chaptersList = arrayListOf()
        isAudioBookMediaPlayerTimerActive = false
        // Reads the book's meta from the stub server's data.
        val meta = JSONObject(File("stubs/server/data/books/1031/1031.json").readText()).getJSONArray("sections")
        for (s in 0 until meta.length()) {
            val audio = meta.getJSONObject(s).getJSONArray("audio")
            for (a in 0 until audio.length()) {
                val chapter = audio.getJSONObject(a)
                // A chapter whose duration is 0 has no audio, so no media is registered for it.
                // The player shows "-" for it and skips it.
                if (chapter.getInt("duration") == 0) continue
                // The file name joins the section id and chapter number. For example, section 1,
                // chapter 2 gives 1_2.wav.
                val file = "${meta.getJSONObject(s).getInt("id")}_${chapter.getInt("chapter")}.wav"
                val url = "https://audio.cdn.example/audio-book/tamil/1031/audio/$file"
                // MediaInfo takes the duration and a preparation delay, both in ms. The first
                // chapter's 180000 ms shows as 03:00, and it is prepared 100 ms after the player
                // asks.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(chapter.getInt("duration"), 100))
            }
        }
        // create() runs the service's onCreate only. Commands reach it through settle.
        service = Robolectric.buildService(AudioBookMediaPlayerService::class.java).create().get()
        // A bindService call for this component is then connected to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioBookMediaPlayerService::class.java), service.onBind(null)
        )
    }

    /**
     * Runs the main looper one task at a time for the given time, handing every command a screen
     * started to the service before the next task (the screens reuse one intent for all commands).
     * Each animation frame moves Robolectric's clock on, so no task due after the end runs: the
     * chapter list's smooth scroll would otherwise run the clock on by minutes while a chapter plays.
     */
    private fun settle(millis: Long = 0) {
        // Each pass does one of three things, in order of priority. A pending command goes to the
        // service first. Otherwise a looper task due by the end runs. Otherwise the clock moves
        // on.
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + millis
        while (true) {
            val command = shadowOf(app).nextStartedService
            if (command != null) service.onStartCommand(command, 0, 0)
            else if (!looper.isIdle && looper.nextScheduledTaskTime.toMillis() <= end) looper.runOneTask()
            else {
                val now = SystemClock.uptimeMillis()
                // With millis 0 this returns as soon as no command is pending and no task is due
                // now.
                if (now >= end) return
                // The clock moves on to the next task when it falls inside the window, and to the
                // end otherwise. For example, with now 1000, end 1400 and the next task at 1250,
                // it moves by 250 and that task runs on the next pass.
                val next = looper.nextScheduledTaskTime.toMillis()
                ShadowSystemClock.advanceBy(Duration.ofMillis((if (next in now + 1..end) next else end) - now))
            }
        }
    }

    private fun until(what: String, condition: () -> Boolean) {
        // The limit is 15 s of real time, not the looper's clock, because settle moves that clock
        // on its own.
        val end = System.currentTimeMillis() + 15000
        while (true) {
            // Each round moves the looper's clock 20 ms, then sleeps 20 ms of real time so work
            // off the main thread can go on.
            settle(20)
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * This holds the most recently opened player. Tests pause, stop and destroy it through this
     * controller.
     */
    private lateinit var screen: ActivityController<AudioBookMediaPlayerActivity>

    private fun player(intent: Intent): AudioBookMediaPlayerActivity {
        screen = Robolectric.buildActivity(AudioBookMediaPlayerActivity::class.java, intent).setup()
        return screen.get()
    }

    private fun AudioBookMediaPlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the player as a book row's "listen" does (the bundled store), and waits for it to play. */
    private fun openPlayer(): AudioBookMediaPlayerActivity {
        // The bundled store and the book's data are loaded first, as the launch screen would have
        // them, before the player opens.
        app.loadStoreJSON(JSONObject(app.assets.open("store_tamil.json").reader().readText()))
        app.setAudioBookData(1031)
        // The intent-source extra marks the screen as opened from the launch screen.
        val activity = player(Intent(app, AudioBookMediaPlayerActivity::class.java).putExtra("BookId", 1031)
            .putExtra("MediaPlayerIntentFrom", app.audioBookIntentFromLaunch))
        until("the chapter playing") { audioBookMediaPlayerState == PLAYING }
        return activity
    }

    /** A tap on a player control: its action runs when the click animation ends. */
    private fun AudioBookMediaPlayerActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        // The 400 ms let the control's click animation end, which is when its action runs.
        settle(400)
    }

    /** Drags the seek bar's thumb to the time and lets go. */
    private fun AudioBookMediaPlayerActivity.seek(millis: Int) {
        val seekBar = findViewById<SeekBar>(R.id.view_media_player_seek_bar)
        // The listener's stop callback is called directly, as a drag's release would call it, so
        // the player seeks to the bar's progress in ms.
        seekBar.progress = millis
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        settle()
    }

    /**
     * Gives the resource id the icon's drawable was made from, so icons compare as R.drawable ids.
     */
    private fun AudioBookMediaPlayerActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    private fun AudioBookMediaPlayerActivity.rowTexts(): List<List<String>> {
        val list = findViewById<RecyclerView>(R.id.view_media_player_chapters_rv)
        // Only rows that are laid out are read, not every item in the adapter.
        return (0 until list.childCount).map { textsIn(list.getChildAt(it)) }
    }

    private fun assertPlaying(section: Int, chapter: Int, total: String, activity: AudioBookMediaPlayerActivity) {
        // The state and chapter are waited for together, because a chapter change passes through
        // other states first.
        until("chapter $section-$chapter playing") { audioBookMediaPlayerState == PLAYING && currentPlayingChapterId == chapter }
        assertEquals(section, currentPlayingSectionId)
        assertEquals(total, activity.text(R.id.view_media_player_total_time_txt_view))
        // The pause icon shows while a chapter plays.
        assertEquals(R.drawable.ic_audio_book_media_player_pause, activity.icon(R.id.view_play_pause_img_view))
    }

    /**
     * The book row is found among the launch screen's rows by its title, once the store is loaded
     * and its version has been saved.
     */
    @Test
    fun listeningFromTheLaunchScreenDownloadsListsAndPlaysTheFirstChapter() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val rows = launch.findViewById<RecyclerView>(R.id.articles_home_list)
        until("the book rows") { rows.childCount > 1 && prefs.getInt("StoreVersion", 0) > 0 }
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { TITLE in textsIn(it) }.performClick()
        // The row's dialog is answered with its negative button. This leads to the player being
        // started for the book.
        pressAlertButton(AlertDialog.BUTTON_NEGATIVE)
        val intent = nextStartedActivity()!!
        assertEquals(AudioBookMediaPlayerActivity::class.java.name, intent.component?.className)
        val activity = player(intent)
        assertPlaying(1, 1, "03:00", activity)
        // A progress dialog was shown while the book was being fetched.
        assertTrue(ShadowDialog.getShownDialogs().any { it is ProgressBarDialog })
        assertEquals(listOf(1031), app.downloadedAudioBookIds)
        assertEquals(TITLE, activity.text(R.id.view_tool_bar_title_txt_view))
        // Section rows show a title only. Chapter rows show a title and a duration, and "-" marks
        // the chapter without audio.
        assertEquals(listOf(listOf("போகரின் இளமை"), listOf("போகரின் இளமை - பிறப்பும் குடும்பமும்", "03:00"),
            listOf("போகரின் இளமை - குருவைத் தேடி", "04:00"), listOf("பழனி மலை"), listOf("பழனி மலை - நவபாஷாண சிலை", "-"),
            listOf("பழனி மலை - மலை உச்சியில் வழிபாடு", "03:20")), activity.rowTexts())
        assertEquals(1031, app.lastPlayedAudioBookId)
    }

    @Test
    fun theControlsActOnThePlayerAndShowOnTheScreen() {
        val activity = openPlayer()
        activity.tap(R.id.view_play_pause_img_view)
        assertEquals(PAUSED, audioBookMediaPlayerState)
        assertEquals(R.drawable.ic_audio_book_media_player_play, activity.icon(R.id.view_play_pause_img_view))
        // Pausing saves the position as "section-chapter-ms", here 1-1 at the service's current
        // time.
        assertEquals("1-1-${service.currentMediaPlayerTime}", app.getAudioBookLastTiming(1031))
        activity.tap(R.id.view_play_pause_img_view)
        assertPlaying(1, 1, "03:00", activity)

        // A seek to 100000 ms shows 01:40. The 30 s buttons then move it to 130 s (02:10) and back
        // to 100 s.
        activity.seek(100000)
        assertEquals(100, service.currentMediaPlayerTime / 1000)
        assertEquals("01:40", activity.text(R.id.view_media_player_current_time_txt_view))
        activity.tap(R.id.view_30s_fw_img_view)
        assertEquals(130, service.currentMediaPlayerTime / 1000)
        assertEquals("02:10", activity.text(R.id.view_media_player_current_time_txt_view))
        activity.tap(R.id.view_30s_bw_img_view)
        assertEquals(100, service.currentMediaPlayerTime / 1000)

        activity.tap(R.id.view_next_img_view)
        assertPlaying(1, 2, "04:00", activity)
        // Next from 1-2 goes to 2-2, because 2-1 has no audio. Previous from 2-2 comes back to
        // 1-2.
        activity.tap(R.id.view_next_img_view)
        assertPlaying(2, 2, "03:20", activity)
        activity.tap(R.id.view_previous_img_view)
        assertPlaying(1, 2, "04:00", activity)

        // The speed button switches between 2x and 1x and saves the speed on the app.
        activity.tap(R.id.view_playback_speed_img_view)
        assertEquals(2f, app.audioBookMediaPlayerPlaybackSpeed)
        assertEquals(R.drawable.ic_audio_book_media_player_2x, activity.icon(R.id.view_playback_speed_img_view))
        activity.tap(R.id.view_playback_speed_img_view)
        assertEquals(1f, app.audioBookMediaPlayerPlaybackSpeed)
        assertEquals(R.drawable.ic_audio_book_media_player_1x, activity.icon(R.id.view_playback_speed_img_view))
    }

    @Test
    fun aChapterTapPlaysThatChapterAfterTheInterstitial() {
        val activity = openPlayer()
        val list = activity.findViewById<RecyclerView>(R.id.view_media_player_chapters_rv)
        // Row 4 is the chapter without audio, so tapping it leaves chapter 1 playing. Row 2 is
        // chapter 1-2.
        list.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        settle(1000)
        assertEquals(1, currentPlayingChapterId)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertPlaying(1, 2, "04:00", activity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.audio_book_media_player_loading_layout).visibility)
        // Rows 1 and 2 are chapters 1-1 and 1-2. Only the playing one shows its mark.
        val marks = (1..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.audio_chapter_playing_img).visibility }
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), marks)
    }

    @Test
    fun theSleepTimerStopsPlayback() {
        val activity = openPlayer()
        activity.tap(R.id.view_timer_linear_layout)
        val dialog = shownDialog() as AudioBookMediaPlayerTimerDialog
        // The picker's first value is used. The checks below show its effect: 1m is left after
        // four minutes, and playback has stopped 70 s later.
        dialog.findViewById<NumberPicker>(R.id.timerDialogPicker).value = 0
        dialog.findViewById<View>(R.id.timerDialogSetBtn).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_timer_progress).visibility)
        // Chapter 1 lasts three minutes, so after four minutes chapter 2 plays and the timer is
        // still running.
        settle(4 * 60000)
        assertEquals(PLAYING, audioBookMediaPlayerState)
        assertEquals(2, currentPlayingChapterId)
        assertEquals("1m", activity.text(R.id.view_timer_time_remaining_txt))
        settle(70000)
        assertEquals(PAUSED, audioBookMediaPlayerState)
        assertEquals("Sleep timer: playback stopped", ShadowToast.getTextOfLatestToast())
        assertEquals(false, isAudioBookMediaPlayerTimerActive)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_timer_image_view).visibility)
    }

    @Test
    fun lastHeardResumesAtTheSavedPosition() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        shadowOf(launch).clickMenuItem(R.id.action_last_heard)
        settle()
        // With no book heard yet, last heard only shows this notice and starts no screen.
        assertTrue(shownAlertMessage()!!.startsWith("இந்தப் புதிய பதிப்பில்"))
        assertEquals(null, nextStartedActivity())
        app.lastPlayedAudioBookId = 1031
        // Saves book 1031 as stopped at section 1, chapter 2, 75000 ms. That position shows as
        // 01:15 when the player reopens.
        app.setAudioBookLastTiming(1031, 1, 2, 75000)
        shadowOf(launch).clickMenuItem(R.id.action_last_heard)
        val activity = player(nextStartedActivity()!!)
        assertPlaying(1, 2, "04:00", activity)
        assertEquals(75, service.currentMediaPlayerTime / 1000)
        assertEquals("01:15", activity.text(R.id.view_media_player_current_time_txt_view))
    }

    @Test
    fun theReaderAndThePlayerOpenEachOtherAtTheSameChapter() {
        val activity = openPlayer()
        activity.tap(R.id.view_next_img_view)
        assertPlaying(1, 2, "04:00", activity)
        activity.tap(R.id.book_audio_menu_read_book)
        // The read-book dialog is answered with its negative button. Playback pauses, and the
        // reader is started at the playing chapter.
        pressAlertButton(AlertDialog.BUTTON_NEGATIVE)
        settle()
        assertEquals(PAUSED, audioBookMediaPlayerState)
        val read = nextStartedActivity()!!
        assertEquals(listOf(1031, 1, 2), listOf("BookId", "SectionId", "ChapterId").map { read.getIntExtra(it, 0) })
        app.userHasShownGestureHelp()
        val reader = Robolectric.buildActivity(BookReaderActivity::class.java, read).setup().get()
        settle()
        reader.findViewById<View>(R.id.book_reader_menu_audio).performClick()
        assertPlaying(1, 2, "04:00", player(nextStartedActivity()!!))

        // putExtra changes the same intent to section 2, chapter 1, the chapter without audio.
        val silent = read.putExtra("SectionId", 2).putExtra("ChapterId", 1)
        Robolectric.buildActivity(BookReaderActivity::class.java, silent).setup().get()
            .findViewById<View>(R.id.book_reader_menu_audio).performClick()
        val noAudio = player(nextStartedActivity()!!)
        assertEquals("இந்த அத்தியாயத்திற்கு ஆடியோ இல்லை", shownAlertMessage())
        pressAlertButton(AlertDialog.BUTTON_POSITIVE)
        // Confirming the notice closes the player opened for a chapter without audio.
        assertTrue(noAudio.isFinishing)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun anAudioBookmarkShowsInBookmarksOpensThePlayerAtItsTimeAndCanBeDeleted() {
        val activity = openPlayer()
        // The bookmark keeps this position, 95 s into chapter 1-1, even after playback moves to
        // the next chapter.
        activity.seek(95000)
        // The action bar shows once the header has collapsed, pinned on screen.
        val bar = activity.findViewById<View>(R.id.view_media_player_action_bar)
        assertEquals(View.INVISIBLE, bar.visibility)
        // Collapsing the header without animation pins the action bar on screen. Its bookmark
        // button must have a y position of at least 0.
        activity.findViewById<AppBarLayout>(R.id.view_app_bar_layout).setExpanded(false, false)
        settle(100)
        val bookmark = activity.findViewById<View>(R.id.book_audio_menu_bookmark)
        val at = IntArray(2).also { bookmark.getLocationOnScreen(it) }
        assertTrue(bar.isShown && at[1] >= 0)
        bookmark.performClick()
        assertEquals("The Audio has been added to your favorites list.", shownAlertMessage())
        activity.tap(R.id.view_next_img_view)
        assertPlaying(1, 2, "04:00", activity)

        val bookmarksScreen = Robolectric.buildActivity(BookmarkActivity::class.java).setup()
        bookmarksScreen.get().findViewById<TabLayout>(R.id.view_bookmark_tab_layout).getTabAt(1)!!.select()
        // The tab is chosen before the recreation, so the recreated screen is brought back with
        // its tab fragments.
        settle(500)
        // A rotation recreates the screen, and the system makes its tabs' fragments anew.
        val bookmarks = bookmarksScreen.recreate().get()
        val tabs = bookmarks.findViewById<TabLayout>(R.id.view_bookmark_tab_layout)
        assertEquals("Audio Book", tabs.getTabAt(1)!!.text)
        tabs.getTabAt(1)!!.select()
        settle(500)
        val fragment = bookmarks.supportFragmentManager.fragments.first { it is FragmentBookMarkAudioBook }
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.bookmarks_list_view)
        until("the bookmark row") { list.childCount == 1 }
        // The 95 s mark shows as "1 Mins".
        assertEquals(listOf(TITLE, "போகரின் இளமை", "போகரின் இளமை - பிறப்பும் குடும்பமும்", "1 Mins"), textsIn(list.getChildAt(0)))
        list.getChildAt(0).performClick()
        // The positive answer opens the player at the bookmark's chapter and time.
        pressAlertButton(AlertDialog.BUTTON_POSITIVE)
        assertPlaying(1, 1, "03:00", player(nextStartedActivity()!!))
        assertEquals(95, service.currentMediaPlayerTime / 1000)

        list.getChildAt(0).performClick()
        // The negative answer deletes the bookmark, after which the empty-list text shows.
        pressAlertButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("The Audio has been deleted from your favorites list.", shownAlertMessage())
        assertEquals(0, app.audioBookMarks.size)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.bookmarks_not_available_text).visibility)
    }

    @Test
    fun aChapterEndingWithNoScreenWaitsForItsAdBreakUntilTheNotificationReopensThePlayer() {
        // The first chapter lasts 180000 ms, so seeking to 178000 ends it 2 s later, after the
        // screen is gone.
        openPlayer().seek(178000)
        screen.pause().stop().destroy()
        settle(5000)
        // With no screen open, chapter 2 is loaded but held paused, and the ad break is pending.
        assertEquals(listOf(PAUSED, 2, true), listOf(audioBookMediaPlayerState, currentPlayingChapterId, app.isAdsbreak))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(TITLE, notification.extras.getString(Notification.EXTRA_TITLE))
        val open = shadowOf(notification.contentIntent).savedIntent
        // The notification reopens the player with the notification as its intent source. The
        // player shows the play icon until it is tapped.
        assertEquals(app.audioBookIntentFromNotification, open.getStringExtra("MediaPlayerIntentFrom"))
        val activity = player(open)
        assertEquals(R.drawable.ic_audio_book_media_player_play, activity.icon(R.id.view_play_pause_img_view))
        activity.tap(R.id.view_play_pause_img_view)
        assertPlaying(1, 2, "04:00", activity)
        assertEquals(false, app.isAdsbreak)
    }

    /**
     * Builds the player directly instead of through openPlayer, because openPlayer would wait for
     * playback that this slow preparation holds back.
     */
    @Test
    fun closingThePlayerWhileItBuffersLeavesNoPoorConnectionNotice() {
        // The first chapter takes 20 s to prepare, as on a poor connection.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://audio.cdn.example/audio-book/tamil/1031/audio/1_1.wav"),
            ShadowMediaPlayer.MediaInfo(180000, 20000))
        app.loadStoreJSON(JSONObject(app.assets.open("store_tamil.json").reader().readText()))
        app.setAudioBookData(1031)
        player(Intent(app, AudioBookMediaPlayerActivity::class.java).putExtra("BookId", 1031)
            .putExtra("MediaPlayerIntentFrom", app.audioBookIntentFromLaunch))
        // The wait is for the buffering state while no dialog is shown yet.
        until("the chapter buffering") { audioBookMediaPlayerState == "mediaPlayerBuffering" && shownDialog() == null }
        screen.pause().stop().destroy()
        // 11 s after the screen is gone, no notice may appear. Preparation is still going on at
        // that point.
        settle(11000)
        assertEquals(null, shownDialog())
    }

    @Test
    fun breakFreeWithNoRewardedAdSaysToTryLater() {
        // No rewarded ad is loaded in the tests, so break free only shows this notice and playback
        // goes on.
        val activity = openPlayer()
        activity.findViewById<View>(R.id.toolbar_break_free_layout).performClick()
        settle()
        assertEquals("சிறிது நேரம் கழித்து முயற்சி செய்யவும்", shownAlertMessage())
        assertEquals(PLAYING, audioBookMediaPlayerState)
    }

    private companion object {
        const val TITLE = "போகர் சித்தர் வரலாறு"
        /**
         * These are the strings the playback-state global takes, the same ones setUp resets from.
         */
        const val PLAYING = "mediaPlayerPlaying"
        const val PAUSED = "mediaPlayerPaused"
    }
}
