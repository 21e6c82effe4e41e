/*
 * Runs the audiobook player screen. It shows a book's chapters, sends each playback command to
 * AudioBookMediaPlayerService by starting it again with one shared Intent, and binds to that
 * service so the service can drive the play button, seek bar, timer and chapter list through the
 * delegate methods. Launch first makes sure the book's files are on disk, downloading the zip if
 * they are not, and then performLaunchActions picks the first command from the launching intent.
 * For users who are not rewarded, next, previous, chapter taps and some play/pause taps wait
 * behind an interstitial ad. The waiting command is stored in postAdShowAction and replayed when
 * the ad closes or fails to load.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.Siddha.history.data.BookMeta
import com.sylanix.apps.tamil.Siddha.history.data.ChapterData
import com.sylanix.apps.tamil.Siddha.history.data.SectionMeta
import com.sylanix.apps.tamil.Siddha.history.delegates.AudioBookMediaPlayerChapterDelegate
import com.sylanix.apps.tamil.Siddha.history.delegates.AudioBookMediaPlayerDelegate
import com.sylanix.apps.tamil.Siddha.history.dialog.AudioBookMediaPlayerTimerDialog
import com.sylanix.apps.tamil.Siddha.history.services.AudioBookMediaPlayerService
import com.sylanix.apps.tamil.Siddha.history.view.AudioBookMediaPlayerAdapter

/**
 * Implements three roles. The chapter delegate receives onClickChapter from
 * AudioBookMediaPlayerAdapter, and ServiceConnection receives the binder. The player delegate
 * methods (updatePlayButton, updateOnGoingTime, updateTimerStatus and the rest) are the callbacks
 * handed to the service through setCallback(this). The current book, section and chapter, the
 * player state string and chaptersList are shared values declared outside the class.
 */
class AudioBookMediaPlayerActivity : AppCompatActivity(),
    AudioBookMediaPlayerChapterDelegate,
    ServiceConnection,
    AudioBookMediaPlayerDelegate {
    /**
     * Assigned at the end of onCreate, and both showBufferingAnimation and onDestroy touch it, so
     * it must be set before either runs.
     */
    lateinit var poorInternetAlertTimer: CountDownTimer
    // Bottom Sheet
    private lateinit var bottomSheetBehaviour: BottomSheetBehavior<CoordinatorLayout>
    /**
     * Adapter index of the chapter last tapped. onAdDismissed reads it after the interstitial to
     * know which chapter to start, so it must still point at a ChapterData row then.
     */
    private var clickedChapterAdapterPosition = 0
    // Service
    lateinit var serviceIntent: Intent
    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected. It is null
     * until the bind completes, so reads use ?., except updateTotalTime, which requires it.
     */
    private var audioBookService: AudioBookMediaPlayerService? = null
    /**
     * Decides whether onDestroy must clear the callback and unbind; it is set only after a
     * connection succeeds.
     */
    private var serviceBound = false
    // My variables
    private var postAdShowAction = ""
    /**
     * True while the finger holds the seek bar. updateOnGoingTime skips its progress updates then,
     * so service ticks do not move the thumb away from the drag.
     */
    var isSeekbarTouched = false
    /**
     * Raised before a programmatic smoothScrollToPosition and lowered when the list goes idle.
     * This lets the scroll listener tell code-driven scrolling from the user's, and collapse the
     * bottom sheet only for the user's.
     */
    var isRVScrolledBySmoothScroller = false

    //ADMOB
    var mRewardedAd: RewardedAd? = null
    /**
     * Holds a loaded interstitial until it is dismissed or fails to load; both of those paths
     * clear it.
     */
    private var interstitialAd: InterstitialAd? = null
    // Local Values
    var isPoorInternetPopupShowing = false
    // Others
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Metadata of the book on screen, loaded in populateChaptersView. It supplies the title colour
     * and the section and chapter tree.
     */
    private var bookMeta : BookMeta ?= null
    /**
     * Application cast done lazily. It holds the control strings, the reward and ad flags, and the
     * book storage helpers used throughout the class.
     */
    internal val app: ReaderApplication by lazy {
        application as ReaderApplication
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_book_media_player)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        sendFirebaseEvent(firebaseAnalytics, "Audio_Book")

        // Every command to the service reuses this one Intent. putExtra overwrites a key of the
        // same name, but extras from earlier commands stay on it.
        serviceIntent = Intent(this, AudioBookMediaPlayerService::class.java)

        // A rewarded ad is loaded only for users not yet rewarded and is kept in mRewardedAd for
        // showRewardedAds. Dismissing the shown ad clears the reference and removes the loading
        // view that showRewardedAds put up.
        if (!app.isUserRewarded) {
            hideBreakFreeBanner()
            val adRequestRewarded = AdRequest.Builder().build()
            RewardedAd.load(
                this,
                adIdRewarded,
                adRequestRewarded,
                object : RewardedAdLoadCallback() {
                    // A failed load leaves mRewardedAd null, so showRewardedAds falls into its
                    // retry-later message.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                    }

                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        mRewardedAd = rewardedAd
                        showBreakFreeBanner()
                        mRewardedAd?.setFullScreenContentCallback(
                            object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    mRewardedAd = null
                                    hideLoadingView()
                                }
                            }
                        )
                    }
                })
        }
        showOrHideRewardView()

        // Falls back to currentPlayingBookId when the launching intent carries no BookId.
        val bookId = intent.getIntExtra("BookId", currentPlayingBookId)

       // Launch actions run at once only when the book's JSON exists under filesDir/<id> and the
       // id is also listed as downloaded. Otherwise the zip is fetched, and the same launch
       // actions run from the download's success callback.
       if(app.hasLocalAssetFile(filesDir.absolutePath+ "/" + bookId,"${bookId}.json") && bookId in app.downloadedAudioBookIds){
           performLaunchActions()
       }else{
          downloadFile()
           log("Download file")
       }
        // Applies to the whole process, not only this activity.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Initialises bottomSheetBehaviour, which the chapter list's scroll listener reads, and
        // wires all the player buttons.
        openBottomSheet()

        // verticalOffset grows more negative as the bar collapses. The compact action bar appears
        // once trigger plus offset is 50 px or less. With a trigger of 300, an offset of -260
        // gives 40 and shows it, while -200 gives 100 and hides it.
        findViewById<AppBarLayout>(R.id.view_app_bar_layout).addOnOffsetChangedListener { _, verticalOffset ->
            //  Vertical offset == 0 indicates appBar is fully expanded.
            if (findViewById<CollapsingToolbarLayout>(R.id.view_media_player_layout_collapsing_toolbar).scrimVisibleHeightTrigger + verticalOffset <= 50) {

                findViewById<CollapsingToolbarLayout>(R.id.view_media_player_layout_collapsing_toolbar).setContentScrimResource(
                    R.color.colorPrimary
                )
                log("VISIBILITY_CALLED" + verticalOffset)
                log("VISIBILITY_CALLED_SCRIMMED" + findViewById<CollapsingToolbarLayout>(R.id.view_media_player_layout_collapsing_toolbar).scrimVisibleHeightTrigger)
                findViewById<RelativeLayout>(R.id.view_media_player_action_bar).visibility =
                    View.VISIBLE
            } else {
                log("INVISIBILITY_CALLED_SCRIMMED" + findViewById<CollapsingToolbarLayout>(R.id.view_media_player_layout_collapsing_toolbar).scrimVisibleHeightTrigger)
                findViewById<RelativeLayout>(R.id.view_media_player_action_bar).visibility =
                    View.INVISIBLE
            }
        }

        findViewById<ImageView>(R.id.book_audio_menu_bookmark).setOnClickListener {
            bookmarkAudio()
        }
        findViewById<LinearLayout>(R.id.toolbar_break_free_layout).setOnClickListener {
            showRewardedAds()
        }
        findViewById<ImageView>(R.id.book_audio_menu_nav_back).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.book_audio_menu_read_book).setOnClickListener {
            // While audio is playing, the user is asked whether to keep listening while reading,
            // and either answer goes through openBookToRead. Otherwise the reader opens directly
            // at page 0 of the current chapter.
            if (audioBookMediaPlayerState == "mediaPlayerPlaying") {
                askUser(
                    "தேர்வு செய்யவும்",
                    "கேட்கும் ஆடியோவுடன் தொடர்ந்து படிக்க விரும்புகிறீர்களா?",
                    Pair("ஆம்", { openBookToRead(true) }),
                    Pair("இல்லை", { openBookToRead(false) })
                )
            } else {
                val bookReaderActivityIntent =
                    Intent(this, BookReaderActivity::class.java)
                bookReaderActivityIntent.putExtra(
                    "BookId",
                    currentPlayingBookId
                )
                bookReaderActivityIntent.putExtra(
                    "SectionId",
                    currentPlayingSectionId
                )
                bookReaderActivityIntent.putExtra(
                    "ChapterId",
                    currentPlayingChapterId
                )
                bookReaderActivityIntent.putExtra("PageId", 0)
                app.setBookData(currentPlayingBookId)
                startActivity(bookReaderActivityIntent)
            }
        }

        // Runs 10 000 ms in 1 000 ms ticks, and only onFinish does any work. The flag blocks a
        // second dialog while one is open, and the dialog's callback clears it.
        poorInternetAlertTimer = object : CountDownTimer(10000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                if (!isPoorInternetPopupShowing) {
                    isPoorInternetPopupShowing = true
                    this@AudioBookMediaPlayerActivity.runOnUiThread {
                        showMessage(
                            "காத்திருக்கவும்!",
                            "அன்புடன் தங்கள் இணையத்தை சரி பார்க்கவும் அல்லது சிறிது நேரம் கழித்து மீண்டும் முயற்சி செய்யவும்."
                        ) {
                            isPoorInternetPopupShowing = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows both break-free entry points together: the remove-ads view and the toolbar button.
     * hideBreakFreeBanner removes the same two.
     */
    private fun showBreakFreeBanner() {
        findViewById<LinearLayout>(R.id.view_media_player_remove_ads_view).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.toolbar_break_free_layout).visibility = View.VISIBLE
    }

    private fun hideBreakFreeBanner() {
        findViewById<LinearLayout>(R.id.view_media_player_remove_ads_view).visibility = View.GONE
        findViewById<LinearLayout>(R.id.toolbar_break_free_layout).visibility = View.GONE
    }

    /**
     * When isContinue is false, a play/pause toggle is sent before the reader opens. Within this
     * class it is reached only from the dialog shown while playing, so that toggle pauses the
     * audio rather than resuming it.
     */
    internal fun openBookToRead(isContinue: Boolean) {
        if (!isContinue) {
            serviceIntent.putExtra(
                "MediaPlayerActionKeyValue",
                app.audioBookControlPlayPause
            )
            startServiceIntent()
        }
        val bookReaderActivityIntent = Intent(this, BookReaderActivity::class.java)
        bookReaderActivityIntent.putExtra(
            "BookId", currentPlayingBookId
        )
        bookReaderActivityIntent.putExtra(
            "SectionId", currentPlayingSectionId
        )
        bookReaderActivityIntent.putExtra(
            "ChapterId", currentPlayingChapterId
        )
        bookReaderActivityIntent.putExtra("PageId", 0)
        app.setBookData(currentPlayingBookId)
        startActivity(bookReaderActivityIntent)
    }

    /**
     * Fetches the book's zip for app.audioBookData, passing downloadSize scaled by 1024. When
     * audioBookData is null nothing happens, so neither callback runs.
     */
    private fun downloadFile() {
        app.audioBookData?.let { audioBookData ->
            downloadUpdatedAudioZipFile(
                this,
                "${audioBookData.id}.zip",
                "${audioBookData.id}",
                audioBookData.downloadSize * 1024,
                getString(R.string.please_wait),
                getString(R.string.book_download_message),
                "https://books.cdn.example/books/store/tamil/" + "${audioBookData.id}.zip",
                {
                    // A book not yet on the shelf is added and marked downloaded. The audio shelf
                    // is updated every time, and then the same launch actions run as on the
                    // already-downloaded path.
                    if (audioBookData.id !in app.shelfBookIds) {
                        updateShelf(app, audioBookData)
                        app.bookDownloaded(audioBookData.id)
                    }
                    updateAudioShelf(app, audioBookData)
                    performLaunchActions()
                },
                {
                    // On failure the activity finishes from the message's callback.
                    showMessage(
                        "மன்னிக்கவும்!",
                        "சிறிது நேரம் கழித்து முயற்சி செய்யவும்"
                    ) {
                        finish()
                    }
                }
            )
        }
    }

    /**
     * With no loaded ad it only shows a retry-later message. With one, it covers the screen with
     * the loading view and asks for consent. Accepting stops any started playback and shows the
     * ad. The reward callback clears isAdsbreak, sets isUserRewarded, stamps the reward time and
     * hides the banner. Declining shows a note about the Break Free button and restores the
     * screen.
     */
    private fun showRewardedAds() {
        if (mRewardedAd != null) {
            showLoadingView()
            askUser(
                "அன்பார்ந்த வாடிக்கையாளர்களே!",
                "அடுத்த 12 மணி நேரத்திற்கு எந்த வித விளம்பரமும் இன்றி ஆடியோவை கேட்டு மகிழ பின்வரும் விளம்பரத்தை ஒரு முறை பாருங்கள்",
                Pair("சம்மதம்", {
                    // Playback is stopped rather than paused, and only once the player has been
                    // started.
                    if (audioBookMediaPlayerState != "mediaPlayerNotStarted") {
                        serviceIntent.putExtra(
                            "MediaPlayerActionKeyValue",
                            app.audioBookControlStop
                        )
                        startServiceIntent()
                    }
                    // mRewardedAd is cleared when a shown ad is dismissed and is loaded only in
                    // onCreate. So each loaded rewarded ad can be shown once, and later taps land
                    // in the retry-later branch.
                    if (mRewardedAd != null) {
                        mRewardedAd?.show(this@AudioBookMediaPlayerActivity,
                            OnUserEarnedRewardListener {
                                app.isAdsbreak = false
                                app.isUserRewarded = true
                                app.setRewardedTimeStamp()
                                showOrHideRewardView()
                            })
                    }

                }),//action1
                Pair("வேண்டாம்", {
                    showMessage(
                        "குறிப்பு",
                        "தாங்கள் எப்போது வேண்டும் என்றாலும் இந்த Break Free பட்டனை அழுத்துவதின் மூலம் எங்கள் ஆடியோக்களை எந்த விதத் தடையும் இல்லாமல் நீங்கள் விரும்பும் நேரத்தில் கேட்டு மகிழலாம். நன்றி"
                    ) {}
                    hideLoadingView()
                    app.isUserRewarded = false
                }) //action 2
                ,
                false
            )

        } else {
            showMessage(
                "மன்னிக்கவும்!",
                "சிறிது நேரம் கழித்து முயற்சி செய்யவும்"
            ) {}
            hideLoadingView()
            app.isUserRewarded = false
        }
    }

    /**
     * Runs at start, after a reward and on each service connection. The click listener is attached
     * again each time, replacing the previous one.
     */
    private fun showOrHideRewardView() {
        if (app.isUserRewarded) {
            hideBreakFreeBanner()
        } else {
            showBreakFreeBanner()
            findViewById<LinearLayout>(R.id.view_media_player_remove_ads_view).setOnClickListener {
                showRewardedAds()
            }
        }
    }

    /**
     * Chooses the first service command from the MediaPlayerIntentFrom extra. Launch resumes the
     * book's last saved position. Book reader plays the requested chapter from 0 if it has audio,
     * and otherwise finishes after a message. Bookmark resumes at the saved time. Notification
     * only binds to the service again. Each path fills chaptersList first. Any other value,
     * including a missing extra, does nothing.
     */
    private fun performLaunchActions() {
        when (intent.getStringExtra("MediaPlayerIntentFrom")) {
            app.audioBookIntentFromLaunch -> {
                // Defaults to the last played book when the intent omits BookId.
                val bookId = intent.getIntExtra("BookId", app.lastPlayedAudioBookId)
                populateChaptersView(bookId)
                val audioBookLastTimingList =
                    app.getAudioBookLastTiming(bookId)?.split("-")

                serviceIntent.putExtra(
                    "MediaPlayerActionKeyValue",
                    app.audioBookControlInitMediaData
                )
                serviceIntent.putExtra("BookId", bookId)
                // The stored last timing is "section-chapter-milliseconds", the book's start when no
                // timing is stored for it yet; toInt throws on a non-numeric part.
                serviceIntent.putExtra("SectionId", audioBookLastTimingList!![0].toInt())
                serviceIntent.putExtra("ChapterId", audioBookLastTimingList[1].toInt())
                serviceIntent.putExtra(
                    "MediaPlayerLastPlayedTiming",
                    audioBookLastTimingList[2].toInt()
                )
                startServiceIntent()
                // The service is started and then bound. A started service keeps running apart
                // from this binding, and BIND_AUTO_CREATE connects to it, after which
                // onServiceConnected brings the UI in line.
                bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
            }
            app.audioBookIntentFromBookReader -> {
                val bookId = intent.getIntExtra("BookId", 1001)
                val sectionId = intent.getIntExtra("SectionId", 1)
                val chapterId = intent.getIntExtra("ChapterId", 1)
                populateChaptersView(bookId)
                // populateChaptersView must already have filled chaptersList, because
                // isAudioChapter searches it.
                if (isAudioChapter(sectionId, chapterId)) {
                    serviceIntent.putExtra(
                        "MediaPlayerActionKeyValue",
                        app.audioBookControlPlayNewChapter
                    )
                    serviceIntent.putExtra("BookId", bookId)
                    serviceIntent.putExtra("SectionId", intent.getIntExtra("SectionId", 1))
                    serviceIntent.putExtra("ChapterId", intent.getIntExtra("ChapterId", 1))
                    serviceIntent.putExtra("MediaPlayerLastPlayedTiming", 0)
                    startServiceIntent()
                    bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
                } else {
                    showMessage(
                        "மன்னிக்கவும்",
                        "இந்த அத்தியாயத்திற்கு ஆடியோ இல்லை",
                        false
                    ) {
                        finish()
                    }
                }
            }
            app.audioBookIntentFromBookMark -> {
                val bookId = intent.getIntExtra("BookId", 1001)

                populateChaptersView(bookId)
                // If the player has never started, the service is told to set up its media data.
                // Otherwise it switches chapter in the running player.
                serviceIntent.putExtra(
                    "MediaPlayerActionKeyValue",
                    if (audioBookMediaPlayerState == "mediaPlayerNotStarted") app.audioBookControlInitMediaData else app.audioBookControlPlayNewChapter
                )
                serviceIntent.putExtra("BookId", bookId)
                serviceIntent.putExtra("SectionId", intent.getIntExtra("SectionId", 1))
                serviceIntent.putExtra("ChapterId", intent.getIntExtra("ChapterId", 1))
                serviceIntent.putExtra(
                    "MediaPlayerLastPlayedTiming",
                    intent.getIntExtra("MediaPlayerLastPlayedTiming", 0)
                )
                startServiceIntent()
                bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
            }
            app.audioBookIntentFromNotification -> {
                // Uses the shared current book id and sends no command, so playback carries on as
                // it is.
                populateChaptersView(currentPlayingBookId)
                bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
            }
        }
    }

    /**
     * Checks every row, with no early exit, for a ChapterData with the same section and chapter
     * ids and a positive duration. Section header rows fail the type check. Example: section 2,
     * chapter 3 with duration 0 returns false.
     */
    private fun isAudioChapter(sectionId: Int, chapterId: Int): Boolean {
        var hasAudio = false
        chaptersList.forEach {
            if (it is ChapterData && it.chapterId == chapterId && it.sectionId == sectionId && it.chapterDuration > 0) {
                hasAudio = true
            }
        }
        return hasAudio
    }

    /**
     * Pauses any audio that is playing, covers the screen with the loading view and loads an
     * interstitial. On success the ad is shown at once and postAdShowAction is replayed when it is
     * dismissed. On failure it is replayed right away, so the waiting command runs whether or not
     * an ad appears. Example: a next tap while playing pauses the audio, shows the ad, then sends
     * play-next on dismissal.
     */
    private fun loadInterstitialAd() {
        if (audioBookMediaPlayerState == "mediaPlayerPlaying") {
            serviceIntent.putExtra(
                "MediaPlayerActionKeyValue",
                app.audioBookControlPlayPause
            )
            startServiceIntent()
        }
        showLoadingView()
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            adIdInterstitial,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                    hideLoadingView()
                    onAdDismissed()
                }

                override fun onAdLoaded(mInterstitialAd: InterstitialAd) {
                    interstitialAd = mInterstitialAd
                    mInterstitialAd.show(this@AudioBookMediaPlayerActivity)
                    mInterstitialAd.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                interstitialAd = null
                                hideLoadingView()
                                onAdDismissed()
                            }
                        }
                }
            })
    }

    /**
     * Replays the waiting command through the shared Intent. A new chapter takes its ids from
     * chaptersList at clickedChapterAdapterPosition and starts at 0 ms. Play/pause, which
     * showAdAfterChapter sets, toggles once more, so audio that loadInterstitialAd paused resumes.
     */
    internal fun onAdDismissed() {
        when (postAdShowAction) {
            app.audioBookControlPlayNext -> {
                serviceIntent.putExtra(
                    "MediaPlayerActionKeyValue",
                    app.audioBookControlPlayNext
                )
                startServiceIntent()
            }
            app.audioBookControlPlayPrevious -> {
                serviceIntent.putExtra(
                    "MediaPlayerActionKeyValue",
                    app.audioBookControlPlayPrevious
                )
                startServiceIntent()
            }
            app.audioBookControlPlayNewChapter -> {
                serviceIntent.putExtra(
                    "MediaPlayerActionKeyValue",
                    app.audioBookControlPlayNewChapter
                )
                serviceIntent.putExtra("BookId", currentPlayingBookId)
                serviceIntent.putExtra(
                    "SectionId",
                    (chaptersList[clickedChapterAdapterPosition] as ChapterData).sectionId
                )
                serviceIntent.putExtra(
                    "ChapterId",
                    (chaptersList[clickedChapterAdapterPosition] as ChapterData).chapterId
                )
                serviceIntent.putExtra("MediaPlayerLastPlayedTiming", 0)

                startServiceIntent()
            }
            app.audioBookControlPlayPause -> {
                serviceIntent.putExtra(
                    "MediaPlayerActionKeyValue",
                    app.audioBookControlPlayPause
                )
                startServiceIntent()
            }
        }
    }

    /**
     * Swaps the whole player root for the loading layout, and hideLoadingView is the exact
     * reverse. The ad paths call hideLoadingView when an ad is dismissed or fails to load.
     */
    private fun showLoadingView() {
        findViewById<RelativeLayout>(R.id.audio_book_media_player_loading_layout).visibility =
            View.VISIBLE
        findViewById<CoordinatorLayout>(R.id.audio_book_media_player_root_layout).visibility =
            View.GONE
    }

    internal fun hideLoadingView() {
        findViewById<RelativeLayout>(R.id.audio_book_media_player_loading_layout).visibility =
            View.GONE
        findViewById<CoordinatorLayout>(R.id.audio_book_media_player_root_layout).visibility =
            View.VISIBLE
    }

    /**
     * Builds one record of seven fields joined by '~': book id and name, section id and name,
     * chapter id and name, and playback time. Records are stored in the PrefAudioBookmarks
     * preference joined by '~~'. The time comes from the bound service; with no service bound, the
     * string template writes the text null.
     */
    private fun bookmarkAudio() {
        val bookmarkItem =
            "$currentPlayingBookId~${getCurrentPlayingAudioBookName(
                app,
                currentPlayingBookId
            )}~$currentPlayingSectionId~$currentPlayingAudioBookSectionName~$currentPlayingChapterId~$currentPlayingAudioBookChapterName~${audioBookService?.currentMediaPlayerTime}"
        val sharedPreferences =
            getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        var existingBookmarks =
            sharedPreferences.getString("PrefAudioBookmarks", "")!!.trim()
        var updatedBookmarks = ""

        val existingBookmarkList: MutableList<String> = existingBookmarks.split("~~").toMutableList()
        // With more than ten records, index 10 is overwritten instead of appending, so the list
        // stops growing at eleven. Ten records become eleven by appending, and after that each new
        // bookmark replaces the eleventh. An empty preference splits into one empty string, goes
        // to the append branch and is stored alone.
        if (existingBookmarkList.size > 10) {
            existingBookmarkList[10] = bookmarkItem
            existingBookmarkList.forEachIndexed { index, item ->
                updatedBookmarks += if (index == 0) {
                    existingBookmarkList[index]
                } else {
                    "~~${existingBookmarkList[index]}"
                }
            }
        } else {
            updatedBookmarks = if (existingBookmarks.isNotEmpty()) {
                "$existingBookmarks~~$bookmarkItem"
            } else {
                bookmarkItem
            }
        }
        val editor = sharedPreferences.edit()
        // The three replace passes turn double spaces into single ones: a run of four spaces
        // becomes two and then one, and runs of up to eight end as one.
        editor.putString(
            "PrefAudioBookmarks",
            updatedBookmarks.replace("  ", " ").replace("  ", " ").replace("  ", " ")
        )
        editor.apply()
        showMessage(
            "Bookmarks",
            "The Audio has been added to your favorites list."
        ) {}
    }

    /**
     * Fills the header texts and banner image for bookId, loads its BookMeta and rebuilds
     * chaptersList as a flat list: a SectionMeta header followed by that section's ChapterData
     * rows. The adapter and the scroll listener are attached here. BookMeta must load and carry a
     * parseable audioTitleColor, since both are force-unwrapped and Color.parseColor throws on an
     * invalid colour.
     */
    private fun populateChaptersView(bookId: Int) {
        findViewById<CollapsingToolbarLayout>(R.id.view_media_player_layout_collapsing_toolbar).isTitleEnabled =
            false
        findViewById<TextView>(R.id.view_media_player_boook_name_tv).text =
            getCurrentPlayingAudioBookName(
                app,
                bookId
            )
        findViewById<TextView>(R.id.view_tool_bar_title_txt_view).text =
            getCurrentPlayingAudioBookName(
                app,
                bookId
            )
        findViewById<TextView>(R.id.view_tool_bar_title_txt_view).setTextColor(Color.WHITE)
        findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).visibility = View.GONE
        showImage(
            this,
            "https://audio.cdn.example/audio-book/tamil/$bookId/images/banner_$bookId.png",
            findViewById(R.id.view_media_player_image_view)
        )
        bookMeta = app.loadAudioBookMeta(bookId)
        var bookTextColor = bookMeta?.audioTitleColor
        findViewById<TextView>(R.id.view_media_player_boook_name_tv).setTextColor(
            Color.parseColor(
                bookTextColor!!
            )
        )
        chaptersList = arrayListOf()
        // A section with no chapter longer than 1 gets no header and none of its chapters. A
        // section that qualifies keeps every chapter, including zero-length ones.
        bookMeta!!.sections.forEach { section ->
            if(hasAtLeastOneAudio(section.audioChapters)){
                chaptersList.add(SectionMeta(section.id,section.title))
                section.audioChapters.forEach{ chapter ->
                    chaptersList.add(ChapterData(chapter.sectionId,chapter.chapterId,chapter.chapterName,chapter.chapterDuration))
                }
            }
        }

        findViewById<RecyclerView>(R.id.view_media_player_chapters_rv).adapter =
            AudioBookMediaPlayerAdapter(chaptersList, this, applicationContext)
        findViewById<RecyclerView>(R.id.view_media_player_chapters_rv).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.view_media_player_chapters_rv).layoutManager =
            RecyclerViewLayoutManager(this)
        findViewById<RecyclerView>(R.id.view_media_player_chapters_rv).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                // Only a scroll by the user toward later rows (dy > 0) collapses a sheet that is
                // not already collapsed. Scrolls started by updateRecyclerViewAdapter are ignored
                // until the list goes idle.
                if (!isRVScrolledBySmoothScroller) {
                    if (bottomSheetBehaviour.state != BottomSheetBehavior.STATE_COLLAPSED) {
                        if (dy > 0) {
                            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
                        }
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isRVScrolledBySmoothScroller = false
                }
            }
        })
    }

    /**
     * A chapter counts only with a duration above 1, while isAudioChapter accepts any positive
     * duration. So a section whose chapters all have duration 1 is left out of the list.
     */
    private fun hasAtLeastOneAudio(chapterData: List<ChapterData>): Boolean {
        var itHas = false
        chapterData.forEach { chapter ->
            if(chapter.chapterDuration>1){
                itHas = true
            }
        }
        return itHas
    }

    /**
     * Starts the chapter sheet expanded and not hideable, and shows the secondary play/pause
     * button only while the sheet is collapsed. It also wires the player controls. Most taps go
     * through performOnClick, which plays the click animation and then applies the ad rules before
     * sending the command.
     */
    private fun openBottomSheet() {
        val bottomSheet: CoordinatorLayout = findViewById(R.id.bottom_sheet)
        bottomSheetBehaviour = BottomSheetBehavior.from(bottomSheet)
        bottomSheetBehaviour.isHideable = false
        bottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehaviour.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).visibility =
                            View.GONE
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).visibility =
                            View.VISIBLE
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        findViewById<ImageView>(R.id.view_play_pause_img_view).setOnClickListener {
            performOnClick(
                findViewById<ImageView>(R.id.view_play_pause_img_view),
                app.audioBookControlPlayPause
            )
        }
        findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).setOnClickListener {
            performOnClick(
                findViewById<ImageView>(R.id.view_play_pause_secondary_img_view),
                app.audioBookControlPlayPause
            )
        }
        findViewById<SeekBar>(R.id.view_media_player_seek_bar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Seek bar values are milliseconds, the same as updateOnGoingTime and the max set in
            // updateTotalTime, so the current-time label follows both drags and playback ticks.
            override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.view_media_player_current_time_txt_view).text =
                    milliSecondsToMinutesAndSeconds(progress)
            }

            override fun onStartTrackingTouch(seek: SeekBar?) {
                isSeekbarTouched = true
            }

            // The seek is sent once, on release, with the final progress.
            override fun onStopTrackingTouch(seek: SeekBar?) {
                isSeekbarTouched = false
                serviceIntent.putExtra(
                    "MediaPlayerActionKeyValue",
                    app.audioBookControlSeeking
                )
                serviceIntent.putExtra(
                    "SeekToPosition",
                    seek?.progress
                )
                startServiceIntent()
            }
        })

        // The playback speed button is shown only on Android M (API 23) and later. Older versions
        // get a stop button instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            findViewById<ImageView>(R.id.view_playback_speed_img_view).visibility = View.GONE
            findViewById<ImageView>(R.id.view_stop_img_view).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.view_stop_img_view).setOnClickListener {
                performOnClick(
                    findViewById<ImageView>(R.id.view_stop_img_view),
                    app.audioBookControlStop
                )
            }
        } else {
            findViewById<ImageView>(R.id.view_playback_speed_img_view).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.view_stop_img_view).visibility = View.GONE
            updatePlaybackSpeedButton()
            findViewById<ImageView>(R.id.view_playback_speed_img_view).setOnClickListener {
                performOnClick(
                    findViewById<ImageView>(R.id.view_playback_speed_img_view),
                    app.audioBookControlPlaybackSpeed
                )
            }
        }
        findViewById<ImageView>(R.id.view_30s_bw_img_view).setOnClickListener {
            performOnClick(
                findViewById<ImageView>(R.id.view_30s_bw_img_view),
                app.audioBookControl30SBackWard
            )
        }
        findViewById<ImageView>(R.id.view_30s_fw_img_view).setOnClickListener {
            performOnClick(
                findViewById<ImageView>(R.id.view_30s_fw_img_view),
                app.audioBookControl30SForward
            )
        }
        // The timer dialog opens only after the click animation ends.
        findViewById<ConstraintLayout>(R.id.view_timer_linear_layout).setOnClickListener {
            val animation =
                AnimationUtils.loadAnimation(this, R.anim.button_click)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) {}

                override fun onAnimationEnd(p0: Animation?) {
                    showTimerInputDialog()
                }

                override fun onAnimationRepeat(p0: Animation?) {}
            })
            findViewById<ConstraintLayout>(R.id.view_timer_linear_layout).startAnimation(animation)
        }
        findViewById<ImageView>(R.id.view_previous_img_view).setOnClickListener {
            performOnClick(
                findViewById<ImageView>(R.id.view_previous_img_view),
                app.audioBookControlPlayPrevious
            )
        }
        findViewById<ImageView>(R.id.view_next_img_view).setOnClickListener {
            performOnClick(
                findViewById<ImageView>(R.id.view_next_img_view),
                app.audioBookControlPlayNext
            )
        }
    }

    /**
     * The lambda given to setDialog swaps the timer icon for the countdown views.
     */
    internal fun showTimerInputDialog() {
        val timerDialog = AudioBookMediaPlayerTimerDialog(this)
        timerDialog.show()
        timerDialog.setDialog {
            showTimerView()
        }
    }

    /**
     * The progress max is the end timer value. updateTimerStatus then sets progress to the played
     * time, so both values must be in the same unit.
     */
    internal fun showTimerView() {
        findViewById<ImageView>(R.id.view_timer_image_view).visibility = View.GONE
        findViewById<ProgressBar>(R.id.view_timer_progress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.view_timer_time_remaining_txt).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.view_timer_progress).max =
            audioBookMediaPlayerEndTimer
    }

    /**
     * From Android O, startForegroundService is used, and the service must then call
     * startForeground promptly. Earlier versions use plain startService.
     */
    fun startServiceIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }

    /**
     * Registers this activity as the service's callback before reading anything from it.
     * getExistingData then brings the timer, chapter list, play button and total time in line with
     * the service. The cast throws if the binder is of another type.
     */
    override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
        audioBookService = (service as AudioBookMediaPlayerService.MyBinder).getServices()
        audioBookService!!.setCallback(this)
        serviceBound = true
        getExistingData()
    }

    override fun onServiceDisconnected(arg0: ComponentName?) {
        audioBookService = null
        serviceBound = false
    }
    /**
     * The timer views follow isAudioBookMediaPlayerTimerActive. updateTotalTime here relies on
     * audioBookService, which onServiceConnected sets just before calling this.
     */
    private fun getExistingData() {
        if (isAudioBookMediaPlayerTimerActive) {
            findViewById<ProgressBar>(R.id.view_timer_progress).visibility = View.VISIBLE
            findViewById<TextView>(R.id.view_timer_time_remaining_txt).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.view_timer_image_view).visibility = View.GONE
            findViewById<ProgressBar>(R.id.view_timer_progress).max =
                audioBookMediaPlayerEndTimer
        } else {
            findViewById<ProgressBar>(R.id.view_timer_progress).visibility = View.GONE
            findViewById<TextView>(R.id.view_timer_time_remaining_txt).visibility = View.GONE
            findViewById<ImageView>(R.id.view_timer_image_view).visibility = View.VISIBLE
        }
        updateRecyclerViewAdapter()
        updatePlayButton()
        updateTotalTime()
        showOrHideRewardView()
    }

    /**
     * Clears isAdsbreak. Rewarded users get the tapped chapter started at 0 ms right away; other
     * users get the same command behind an interstitial. The position must be a ChapterData row,
     * since a SectionMeta header there makes the cast throw.
     */
    override fun onClickChapter(adapterPosition: Int) {
        app.isAdsbreak = false
        clickedChapterAdapterPosition = adapterPosition
        if (app.isUserRewarded) {
            serviceIntent.putExtra(
                "MediaPlayerActionKeyValue",
                app.audioBookControlPlayNewChapter
            )
            serviceIntent.putExtra("BookId", currentPlayingBookId)
            serviceIntent.putExtra(
                "SectionId",
                (chaptersList[clickedChapterAdapterPosition] as ChapterData).sectionId
            )
            serviceIntent.putExtra(
                "ChapterId",
                (chaptersList[clickedChapterAdapterPosition] as ChapterData).chapterId
            )
            serviceIntent.putExtra("MediaPlayerLastPlayedTiming", 0)

            startServiceIntent()
        } else {
            postAdShowAction = app.audioBookControlPlayNewChapter
            loadInterstitialAd()
        }
    }

     /**
      * Picks one of three looks from the shared state string. In the playing and fallback branches
      * showBufferingAnimation(false) must run first, because it always puts in the buffering
      * drawable, and the icon set afterwards replaces it. In the buffering branch the buttons are
      * disabled and the animation starts last, after its drawable is in place.
      */
     override fun updatePlayButton() {
        when {
            audioBookMediaPlayerState == "mediaPlayerPlaying" -> {
                showBufferingAnimation(false)

                findViewById<ImageView>(R.id.view_play_pause_img_view).isEnabled = true
                findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).isEnabled = true

                findViewById<ImageView>(R.id.view_play_pause_img_view)
                    .setImageResource(R.drawable.ic_audio_book_media_player_pause)
                findViewById<ImageView>(R.id.view_play_pause_secondary_img_view)
                    .setImageResource(R.drawable.ic_audio_book_media_player_pause)
            }
            audioBookMediaPlayerState == "mediaPlayerBuffering" -> {
                findViewById<ImageView>(R.id.view_play_pause_img_view).isEnabled = false
                findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).isEnabled = false

                findViewById<ImageView>(R.id.view_play_pause_img_view)
                    .setImageResource(R.drawable.media_player_buffering_animation)
                findViewById<ImageView>(R.id.view_play_pause_secondary_img_view)
                    .setImageResource(R.drawable.media_player_buffering_animation)

                showBufferingAnimation(true)
            }
            else -> {
                showBufferingAnimation(false)

                findViewById<ImageView>(R.id.view_play_pause_img_view).isEnabled = true
                findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).isEnabled = true

                findViewById<ImageView>(R.id.view_play_pause_img_view)
                    .setImageResource(R.drawable.ic_audio_book_media_player_play)
                findViewById<ImageView>(R.id.view_play_pause_secondary_img_view)
                    .setImageResource(R.drawable.ic_audio_book_media_player_play)
            }
        }
    }

    /**
     * Service ticks move the seek bar, except while the user is holding it.
     */
    override fun updateOnGoingTime(milliseconds: Int) {
        if (!isSeekbarTouched) {
            findViewById<SeekBar>(R.id.view_media_player_seek_bar).progress = milliseconds
        }
    }

    /**
     * The total length comes from the bound service and also becomes the seek bar max. This throws
     * if no service is bound.
     */
    override fun updateTotalTime() {
        val totalTime = audioBookService?.totalMediaPlayTimer!!
        findViewById<TextView>(R.id.view_media_player_total_time_txt_view).text =
            milliSecondsToMinutesAndSeconds(totalTime)
        findViewById<SeekBar>(R.id.view_media_player_seek_bar).max = totalTime
    }

     /**
      * Any speed other than exactly 1f shows the 2x icon.
      */
     override fun updatePlaybackSpeedButton() {
        if (app.audioBookMediaPlayerPlaybackSpeed == 1f) {
            findViewById<ImageView>(R.id.view_playback_speed_img_view)
                .setImageResource(R.drawable.ic_audio_book_media_player_1x)
        } else {
            findViewById<ImageView>(R.id.view_playback_speed_img_view)
                .setImageResource(R.drawable.ic_audio_book_media_player_2x)
        }
    }

    /**
     * Always swaps both play/pause images to the buffering drawable and casts it, so that resource
     * must be an animation-list. When buffering, both animations run and the ten-second countdown
     * starts. Otherwise they stop and the countdown is cancelled, so the warning shows only if no
     * non-buffering update arrives within ten seconds.
     */
    private fun showBufferingAnimation(isBuffering: Boolean) {
        findViewById<ImageView>(R.id.view_play_pause_img_view)
            .setImageResource(R.drawable.media_player_buffering_animation)
        findViewById<ImageView>(R.id.view_play_pause_secondary_img_view)
            .setImageResource(R.drawable.media_player_buffering_animation)

        val bufferingAnimation =
            findViewById<ImageView>(R.id.view_play_pause_img_view).drawable as AnimationDrawable
        val secondaryBufferingAnimation =
            findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).drawable as AnimationDrawable

        if (isBuffering) {
            bufferingAnimation.start()
            secondaryBufferingAnimation.start()
            poorInternetAlertTimer.start()
        } else {
            bufferingAnimation.stop()
            secondaryBufferingAnimation.stop()
            poorInternetAlertTimer.cancel()
        }
    }

    /**
     * Secondary progress marks the buffered amount, in the same millisecond units as progress.
     */
    override fun updateBufferingStatus(milliSeconds: Int) {
        findViewById<SeekBar>(R.id.view_media_player_seek_bar).secondaryProgress = milliSeconds
    }

    /**
     * The flag is raised before scrolling so the scroll listener leaves the sheet alone. Every row
     * that matches the current section and chapter is scrolled to, and then the whole adapter is
     * redrawn.
     */
    override fun updateRecyclerViewAdapter() {
        isRVScrolledBySmoothScroller = true

        chaptersList.forEachIndexed{index, chapter ->
            if(chapter is ChapterData && currentPlayingSectionId == chapter.sectionId && currentPlayingChapterId == chapter.chapterId){
                findViewById<RecyclerView>(R.id.view_media_player_chapters_rv)
                    .smoothScrollToPosition(index)
            }
        }
        findViewById<RecyclerView>(R.id.view_media_player_chapters_rv).adapter?.notifyDataSetChanged()
    }

    /**
     * Time left is shown in whole seconds under one minute and in whole minutes otherwise, with
     * truncation: 50 000 ms shows 50s and 119 999 ms shows 1m. Within a second of the end, the
     * countdown views are hidden and the timer icon returns. Example: an end of 600 000 with 599
     * 500 played.
     */
    override fun updateTimerStatus() {
        findViewById<ProgressBar>(R.id.view_timer_progress).progress =
            audioBookMediaPlayerTotalPlayedTime

        findViewById<TextView>(R.id.view_timer_time_remaining_txt).text =
            if ((audioBookMediaPlayerEndTimer - audioBookMediaPlayerTotalPlayedTime) < 60000) "${(audioBookMediaPlayerEndTimer - audioBookMediaPlayerTotalPlayedTime) / 1000}s" else "${(audioBookMediaPlayerEndTimer - audioBookMediaPlayerTotalPlayedTime) / 60000}m"

        if (audioBookMediaPlayerTotalPlayedTime + 1000 >= audioBookMediaPlayerEndTimer) {
            findViewById<ProgressBar>(R.id.view_timer_progress).visibility =
                View.GONE
            findViewById<TextView>(R.id.view_timer_time_remaining_txt).visibility =
                View.GONE
            findViewById<ImageView>(R.id.view_timer_image_view).visibility =
                View.VISIBLE
        }
    }

     override fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The ad is followed by a play/pause toggle in onAdDismissed, which resumes audio that
     * loadInterstitialAd paused.
     */
    override fun showAdAfterChapter() {
        postAdShowAction = app.audioBookControlPlayPause
        loadInterstitialAd()
    }
    /**
     * Acts only after the click animation ends. Rewarded users always get the command sent
     * directly. For other users, next and previous always go through an interstitial. Play/pause
     * goes through one only when app.isAdsbreak is set, and clears that flag so the next tap is
     * direct. Every other control is sent directly.
     */
    private fun performOnClick(sourceImageView: ImageView, actionToPerform: String) {
        val animation =
            AnimationUtils.loadAnimation(this, R.anim.button_click)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {}

            override fun onAnimationEnd(p0: Animation?) {
                if (!app.isUserRewarded) {
                    when (actionToPerform) {
                        app.audioBookControlPlayNext -> {
                            postAdShowAction = actionToPerform
                            loadInterstitialAd()
                        }
                        app.audioBookControlPlayPrevious -> {
                            postAdShowAction = actionToPerform
                            loadInterstitialAd()
                        }
                        app.audioBookControlPlayPause -> {
                            if (app.isAdsbreak) {
                                app.isAdsbreak = false
                                postAdShowAction = actionToPerform
                                loadInterstitialAd()
                            } else {
                                serviceIntent.putExtra(
                                    "MediaPlayerActionKeyValue",
                                    actionToPerform
                                )
                                startServiceIntent()
                            }
                        }
                        else -> {
                            serviceIntent.putExtra("MediaPlayerActionKeyValue", actionToPerform)
                            startServiceIntent()
                        }
                    }

                } else {
                    serviceIntent.putExtra("MediaPlayerActionKeyValue", actionToPerform)
                    startServiceIntent()
                }
            }

            override fun onAnimationRepeat(p0: Animation?) {}
        })
        sourceImageView.startAnimation(animation)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A countdown still running from a buffering stall would show its dialog on this destroyed
        // activity.
        poorInternetAlertTimer.cancel()
        // The callback is cleared before unbinding so the service stops calling into this
        // destroyed activity. The service itself is not stopped here.
        if (serviceBound) {
            audioBookService?.setCallback(null)
            serviceBound = false
            unbindService(this)
        }
    }


    /**
     * A linear layout manager whose smooth scrolls use CenterSmoothScroller and its slower speed.
     */
    inner class RecyclerViewLayoutManager(context: Context): LinearLayoutManager(context) {

        /**
         * Time per inch of scrolling, four times the 25 ms default of LinearSmoothScroller. At 480
         * dpi this gives 100 / 480, about 0.21 ms per pixel.
         */
        val millisecondsPerInch: Float = 100f

        override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
            val smoothScroller: LinearSmoothScroller = CenterSmoothScroller(recyclerView?.context)
            smoothScroller.targetPosition = position
            startSmoothScroll(smoothScroller)
        }

        // Scrolls so that the quarter point of the target item lines up with the quarter point of the list.
        inner class CenterSmoothScroller(context: Context?): LinearSmoothScroller(context) {
            override fun calculateDtToFit(
                viewStart: Int,
                viewEnd: Int,
                boxStart: Int,
                boxEnd: Int,
                snapPreference: Int
            ): Int {
                // Example: a list box of 0..1000 and an item at 600..800 give (0 + 250) - (600 +
                // 50) = -400. The item moves up 400 px so its quarter point sits at 250.
                // snapPreference is ignored.
                return (boxStart+(boxEnd-boxStart)/4) - (viewStart+(viewEnd-viewStart)/4)
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
                return millisecondsPerInch / displayMetrics!!.densityDpi
            }
        }
    }
}
