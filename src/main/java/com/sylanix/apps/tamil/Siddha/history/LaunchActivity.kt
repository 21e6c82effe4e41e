/*
 * Hosts the home screen of a Tamil book reader: a tabbed pager of store categories, a toolbar
 * menu, ads with an in-app purchase that removes them, and routing for notification and shortcut
 * launches. onCreate reads the store JSON from app-private files or bundled assets and posts its
 * parsing to the main looper. updateStore then fills app.storeData, rebuilds the pager through
 * refreshStoreList and acts on the launch intent. State is shared through the ReaderApplication
 * instance in app, which holds store data, shelf books, ad-removal status and an open counter.
 * Activities started through the result launcher come back to showArticleAd, which shows an
 * interstitial every fourth return and may refresh the list.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.ktx.messaging
import com.sylanix.apps.tamil.Siddha.history.articles.ArticleViewActivity
import com.sylanix.apps.tamil.Siddha.history.articles.ArticlesListActivity
import com.sylanix.apps.tamil.Siddha.history.data.BookData
import com.sylanix.apps.tamil.Siddha.history.data.CategoryData
import com.sylanix.apps.tamil.Siddha.history.delegates.LaunchBookDelegate
import com.sylanix.apps.tamil.Siddha.history.delegates.LaunchPromoDelegate
import com.sylanix.apps.tamil.Siddha.history.delegates.LaunchRefreshDelegate
import com.sylanix.apps.tamil.Siddha.history.dialog.ExitDialog
import com.sylanix.apps.tamil.Siddha.history.dialog.HelpUsDialog
import com.sylanix.apps.tamil.Siddha.history.dialog.RateNowDialog
import com.sylanix.apps.tamil.Siddha.history.dialog.SearchDialog
import com.sylanix.apps.tamil.Siddha.history.fragments.CategoryFragment
import com.sylanix.apps.tamil.Siddha.history.notif.NotificationReceiver
import com.sylanix.apps.tamil.Siddha.history.services.AudioBookMediaPlayerService
import com.sylanix.apps.tamil.Siddha.history.util.HTTPManager
import kotlinx.android.synthetic.main.activity_launch.*
import org.json.JSONObject
import java.io.FileInputStream
import java.util.Locale

/**
 * Implements the three launch delegates so category fragments and promo views can call back here
 * to refresh tabs, open a book for reading or listening, or open an app listing.
 */
class LaunchActivity : AppCompatActivity(),
    LaunchRefreshDelegate,
    LaunchBookDelegate,
    LaunchPromoDelegate {

    /**
     * Built only when ads are active, in prepareBilling; code that touches it before that would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * The loaded interstitial, or null while none is ready; it is cleared once the ad shows, so a
     * single load is never shown twice.
     */
    private var interstitialAdMob: InterstitialAd? = null
    /**
     * Set at the start of onCreate; every later method reads and writes shared state through it.
     */
    lateinit var app: ReaderApplication
    /**
     * Created only by prepareNativeAds, so it stays null when ads were removed before launch, and
     * onBackPressed then skips the dialog.
     */
    private var exitDialog: ExitDialog? = null
    /**
     * Set when a launch from a notification or promo has started another screen; the result
     * callback reads it to refresh the store once that screen returns.
     */
    var isNotification = false
    /**
     * Every screen started through this launcher lands here on return, whatever its result. The ad
     * counter always advances, and a notification-driven return also clears articleViewed and
     * rebuilds the pager at tab 0.
     */
    private val startActivityForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
            showArticleAd()
            if (isNotification) {
                isNotification = false
                app.articleViewed = false
                refreshStoreList()
            }
        }

    /**
     * Local copy of the interstitial counter; each change is written back to
     * app.activityOpenCount, which showArticleAd reads.
     */
    private var activityOpenCount = 0
    /**
     * Public flag; nothing in this class reads or writes it.
     */
    var isPaused: Boolean = false
    // The mediator of the current pager adapter; each refresh detaches it before attaching anew.
    private var tabLayoutMediator: TabLayoutMediator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        // app must be assigned before loadBooks and everything after it, since they all read it.
        app = application as ReaderApplication
        app.addPackagedBookToShelf()
        // Starts the shared counter at 0 for each new launch screen, so the first showArticleAd
        // call falls on a multiple of 4.
        app.activityOpenCount = activityOpenCount
        // Forces light mode for the whole app, whatever the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        MobileAds.initialize(this)

        // loadBooks only reads the file here; parsing and tab building run later, from a posted
        // message.
        loadBooks()
        fetchStoreJSON()

        // The toolbar title is set before setSupportActionBar takes the toolbar over.
        book_launch_toolbar.title = "முகப்பு"
        val titleColor = ContextCompat.getColor(this, R.color.colorAccent)
        book_launch_toolbar.setTitleTextColor(titleColor)
        // From API 29, BlendModeColorFilter replaces the PorterDuff form of setColorFilter; both
        // tint the overflow icon with the accent colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            book_launch_toolbar.overflowIcon?.colorFilter = BlendModeColorFilter(
                titleColor,
                BlendMode.SRC_ATOP
            )
        } else {
            book_launch_toolbar.overflowIcon?.setColorFilter(
                titleColor,
                PorterDuff.Mode.SRC_ATOP
            )
        }
        setSupportActionBar(book_launch_toolbar)

        // Billing, the exit-dialog native ad, the interstitial and the banner are set up only
        // while ads are still active; a buyer gets none of them.
        if (app.adsRemoved != true) {
            prepareBilling()
            prepareNativeAds()
            prepareAdMobInterstitial()
            showBanner(this, book_launch_ad_banner)
        }
        val prefs = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        // Runs only while the preference file lacks this key, so the open record and alarm setup
        // happen until the key is written.
        if (prefs.contains("IS_INSTALL_DATE_RECEIVED") == false) {
            app.setAppOpened()
            startNotificationReceiver()
        }

        receiveDeviceFCMToken()

        // The message is shown once: setWhatsNewShown is called right after it, and its dismiss
        // callback does nothing.
        if (app.isWhatsNewShown != true) {
            showMessage(
                "ஆடியோ",
                "\u0b87\u0ba8\u0bcd\u0ba4\u0baa\u0bcd \u0baa\u0bc1\u0ba4\u0bbf\u0baf \u0baa\u0ba4\u0bbf\u0baa\u0bcd\u0baa\u0bbf\u0bb2\u0bcd \u0b87\u0bb0\u0bc1\u0ba8\u0bcd\u0ba4\u0bc1, \u0ba8\u0bc0\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0b8e\u0b99\u0bcd\u0b95\u0bb3\u0ba4\u0bc1 \u0b85\u0bb1\u0bcd\u0baa\u0bc1\u0ba4\u0bae\u0bbe\u0ba9 \u0b86\u0b9f\u0bbf\u0baf\u0bcb\u0b95\u0bcd\u0b95\u0bb3\u0bc8 \u0b89\u0bb3\u0bcd\u0bb3\u0bae\u0bcd \u0bae\u0b95\u0bbf\u0bb4\u0b95\u0bcd \u0b95\u0bc7\u0b9f\u0bcd\u0b9f\u0bc1\u0ba4\u0bcd \u0ba4\u0bbf\u0bb3\u0bc8\u0b95\u0bcd\u0b95\u0bb2\u0bbe\u0bae\u0bcd. \u0b87\u0ba4\u0bc7 \u0baa\u0bcb\u0bb2, \u0b8e\u0ba4\u0bbf\u0bb0\u0bcd\u0b95\u0bbe\u0bb2\u0ba4\u0bcd\u0ba4\u0bbf\u0bb2\u0bc1\u0bae\u0bcd \u0ba4\u0bca\u0b9f\u0bb0\u0bcd\u0ba8\u0bcd\u0ba4\u0bc1, \u0b87\u0ba9\u0bcd\u0ba9\u0bc1\u0bae\u0bcd \u0b8e\u0b99\u0bcd\u0b95\u0bb3\u0ba4\u0bc1 \u0baa\u0bb2 \u0b9a\u0bc6\u0baf\u0bb2\u0bbf\u0b95\u0bb3\u0bbf\u0bb2\u0bcd, \u0ba8\u0bc0\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0b89\u0bb3\u0bcd\u0bb3\u0bae\u0bcd \u0bae\u0b95\u0bbf\u0bb4\u0bb5\u0bc1\u0bae\u0bcd, \u0ba8\u0bc6\u0b9e\u0bcd\u0b9a\u0bae\u0bcd \u0ba4\u0bbf\u0bb3\u0bc8\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd.. \u0b87\u0ba4\u0bc7\u0baa\u0bcb\u0bb2, \u0b8e\u0b99\u0bcd\u0b95\u0bb3\u0ba4\u0bc1 \u0ba4\u0bb0\u0bae\u0bbe\u0ba9 \u0b86\u0b9f\u0bbf\u0baf\u0bcb\u0b95\u0bcd\u0b95\u0bb3\u0bc8 \u0b95\u0bc7\u0b9f\u0bcd\u0b9f\u0bc1 \u0bae\u0b95\u0bbf\u0bb4 \u0b87\u0bb0\u0bc1\u0b95\u0bcd\u0b95\u0bbf\u0ba9\u0bcd\u0bb1\u0bc0\u0bb0\u0bcd\u0b95\u0bb3\u0bcd.. \u0b8e\u0ba9\u0bcd\u0baa\u0ba4\u0ba9\u0bc8 \u0b85\u0ba9\u0bcd\u0baa\u0bc1\u0b9f\u0ba9\u0bcd \u0ba4\u0bc6\u0bb0\u0bbf\u0bb5\u0bbf\u0ba4\u0bcd\u0ba4\u0bc1 \u0ba8\u0bbe\u0b99\u0bcd\u0b95\u0bb3\u0bc1\u0bae\u0bcd \u0b89\u0bb5\u0b95\u0bc8 \u0b95\u0bca\u0bb3\u0bcd\u0b95\u0bbf\u0bb1\u0bcb\u0bae\u0bcd. \u0ba8\u0ba9\u0bcd\u0bb1\u0bbf."
            ) {}
            app.setWhatsNewShown()
        }
        // The informed flag is set even when there are no bookmarks, so the check runs only on the
        // first launch that lacks the key.
        if (prefs.contains("IS_BOOKMARK_RESET_SHOWN") == false) {
            if (app.readerBookMarks.isNotEmpty()) {
                val msg = resources.getString(R.string.bookmark_reset_user_text)
                showMessage(
                    "மன்னிக்கவும்",
                    msg
                ) {}
            }
            app.setBookmarkResetInformed()
        }
        // Starts each launch with articleViewed cleared; the result callback clears it again after
        // a notification flow.
        app.articleViewed = false
    }

    /**
     * Enables the notification receiver and schedules an hourly inexact alarm, but only when no
     * matching PendingIntent exists yet.
     */
    private fun startNotificationReceiver() {
        val intent = Intent(this, NotificationReceiver::class.java)
        // With FLAG_NO_CREATE, getBroadcast returns null rather than building a new PendingIntent,
        // which makes the null check a test for an existing schedule.
        val pendingIntent = PendingIntent.getBroadcast(
            this, 0, intent, PendingIntent.FLAG_NO_CREATE
        )
        if (pendingIntent == null) {
            val receiver = ComponentName(this, NotificationReceiver::class.java)
            // Turns on the receiver component; DONT_KILL_APP keeps the running process alive
            // through the change.
            packageManager.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )

            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            val pendingIntent = PendingIntent.getBroadcast(
                this, 0, intent, 0
            )
            // ELAPSED_REALTIME_WAKEUP counts from boot and may wake the device; the first firing
            // is due at once, then about every hour, with the system free to batch it.
            alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                AlarmManager.INTERVAL_HOUR, pendingIntent
            )
        }
    }

    /**
     * Fetches the messaging token asynchronously. The topic subscriptions happen only while no
     * token is stored, so they run on the first successful fetch.
     */
    private fun receiveDeviceFCMToken() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.d("WHILOGS_DEVICE_TOKEN", "getInstanceId failed", task.exception)
                    return@OnCompleteListener
                }
                val token = task.result
                if (app.FCMDeviceToken.isEmpty()) {
                    Firebase.messaging.subscribeToTopic("TamilReaderV1")
                    Firebase.messaging.subscribeToTopic("SiddharHistory")
                    Firebase.messaging.subscribeToTopic("TamilArticlesV1")
                    Firebase.messaging.subscribeToTopic("TamilAudioV1")
                    Log.d("WHILOGS_DEVICE_TOKEN", token.toString())
                    // Storing the token is what stops the four subscriptions from repeating on
                    // later launches.
                    app.FCMDeviceToken = token.toString()
                }
            })
    }

    override fun onResume() {
        super.onResume()

        // Catches a purchase completed while this screen was in the background, since the billing
        // callbacks may have fired while it was hidden.
        if (app.adsRemoved) {
            removeAdsBanner()
        }
        if (app.hasBookDownloaded) {
            // The flag is cleared before refreshing, so one download causes one rebuild.
            app.hasBookDownloaded = false
            refreshStoreList()
        }
    }

    override fun onBackPressed() {
        // The exit dialog appears only when ads are active and the dialog exists. Only its confirm
        // action closes the screen, and that path also stops the audio service; a plain back press
        // leaves the service running.
        if (!app.adsRemoved && exitDialog != null) {
            exitDialog!!.show()
            exitDialog!!.setDialog {
                // super@LaunchActivity is needed because inside the lambda plain super would not
                // reach the activity's own onBackPressed.
                super@LaunchActivity.onBackPressed()
                val audioIntent = Intent(this, AudioBookMediaPlayerService::class.java)
                stopService(audioIntent)

            }
        } else
            super.onBackPressed()
    }

    /**
     * Returning true makes the inflated menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_bar_menus, menu)

        return true
    }

    private fun onOptionsItemSelectedRateNow() {
        openPlayStore(this, packageName)
    }

    private fun onOptionsItemSelectedMailNow() {
        // ACTION_SENDTO with a mailto Uri limits the chooser to mail apps; subject and body are
        // filled in beforehand.
        val mailIntent = Intent(
            Intent.ACTION_SENDTO,
            Uri.fromParts("mailto", "feedback@mail.example", null)
        )
        mailIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            "Reg: ${resources.getString(R.string.app_name)} - Suggestions"
        )
        mailIntent.putExtra(Intent.EXTRA_TEXT, "Hi Team, \n")
        startActivity(mailIntent)
    }

    private fun onOptionsItemSelectedMoreApps() {
        openPlayStoreChannel(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items not listed fall through untouched; the method always ends by returning the
        // superclass result, not true.
        when (item.itemId) {
            R.id.action_bookmark -> {
                val intent = Intent(this@LaunchActivity, BookmarkActivity::class.java)
                startActivity(intent)
            }
            R.id.action_facebook -> openFaceBook(this@LaunchActivity)
            R.id.action_help -> {
                val helpUsDialog = HelpUsDialog(this@LaunchActivity)
                helpUsDialog.show()
                // The three lambdas map the help dialog's buttons to rate, mail and more apps, in
                // that order.
                helpUsDialog.setDialog(
                    { onOptionsItemSelectedRateNow() },
                    { onOptionsItemSelectedMailNow() },
                    { onOptionsItemSelectedMoreApps() })
            }
            R.id.action_last_heard -> openLastHeardBook()
            R.id.action_last_read -> openLastReadBook()
            R.id.action_mail -> onOptionsItemSelectedMailNow()
            R.id.action_more_apps -> onOptionsItemSelectedMoreApps()
            R.id.action_rate_app -> onOptionsItemSelectedRateNow()
            R.id.action_search -> {
                val dialog = SearchDialog(this)
                dialog.show()
                // The search word from the dialog goes to the search screen under the KEYWORD
                // extra.
                dialog.setDialog { searchWord ->
                    val intent = Intent(
                        this@LaunchActivity,
                        StoreSearchActivity::class.java
                    ).apply {
                        putExtra("KEYWORD", searchWord)
                    }
                    this@LaunchActivity.startActivity(intent)
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Asks HTTPManager for the remote store version text, only when the device is online; the
     * completion callback here ignores all three of its arguments.
     */
    private fun fetchStoreJSON() {
        runOnUiThread {
            if (app.isDeviceOnline()) HTTPManager.getText(
                this, "https://store.cdn.example/books/store/tamil/book_store_version_tam.txt"
            ) { _, _, _ -> }
        }
    }

    /**
     * Reloads the store from a newer JSON and rebuilds the tabs. Unlike updateStore it does not
     * repeat shortcut or notification handling.
     */
    internal fun newStoreFileFound(data: JSONObject) {
        runOnUiThread {
            app.loadStoreJSON(data)
            refreshStoreList()
        }
    }

    /**
     * Store data must be loaded before the pager is rebuilt, since the tabs and fragments are
     * built from app.storeData. Shortcut and notification handling run once a launch, from
     * loadBooks; a newer store from newStoreFileFound only reloads the store and its tabs.
     */
    private fun updateStore(data: JSONObject) {
        app.loadStoreJSON(data)
        refreshStoreList()
        openShortcuts()
        if(app.isDeviceOnline()) {
            receiveNotification()
        }
    }

    /**
     * Launcher shortcuts set one of these extras; only the presence of the string matters, and the
     * checks run in the order last read, last heard, bookmarks, with the first match winning.
     */
    private fun openShortcuts() {
        if (intent.getStringExtra("last_read") != null) {
            openLastReadBook()
        } else if (intent.getStringExtra("last_heard") != null) {
            openLastHeardBook()
        } else if (intent.getStringExtra("book_marks") != null) {
            val intent = Intent(this@LaunchActivity, BookmarkActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Only the first matching key in the extras is handled, in the order app_id, is_youtube,
     * html_link, book_promo_id, audio_book, tamil_articles; with no match, the rating dialog may
     * appear. The boolean promo flags after this chain are checked separately, so one intent can
     * trigger both paths.
     */
    private fun receiveNotification() {
        val receivedBundle = intent.extras
        if (receivedBundle != null && receivedBundle.containsKey("app_id")) {
            val appId = receivedBundle.getString("app_id")
            appId?.let {
                val appTitle = receivedBundle.getString("app_title") ?: ""
                val appDescription = receivedBundle.getString("app_description") ?: ""
                val appImageUrl = receivedBundle.getString("app_image_url") ?: ""

                // A promo dialog needs every field non-empty and the device online; if any check
                // fails, the generic promotional screen opens instead.
                if (
                    appId.isNotEmpty() && app.isDeviceOnline() &&
                    appTitle.isNotEmpty() && appDescription.isNotEmpty() && appImageUrl.isNotEmpty()
                ) {
                    showPromoDialog(
                        this,
                        appTitle,
                        appDescription,
                        appImageUrl
                    ) {
                        openPlayStore(this, appId.trim())
                    }
                } else {
                    val intent = Intent(this@LaunchActivity, PromotionalActivity::class.java)
                    startActivityForResult.launch(intent)
                }
            }
            // Set even when app_id maps to null, so the next return through the result launcher
            // still refreshes the store.
            isNotification = true

        } else if (receivedBundle != null && receivedBundle.containsKey("is_youtube")) {
            // The YouTube path does not set isNotification, since showYoutube is not started
            // through the result launcher here.
            receivedBundle.getString("id")?.let { showYoutube(this, it) }

        } else if (receivedBundle != null && receivedBundle.containsKey("html_link")) {
            receivedBundle.getString("html_link")?.let {
                // An empty link opens nothing, yet isNotification is still set below.
                if (it.isNotEmpty()) {
                    val intent = Intent(this@LaunchActivity, HTMLActivity::class.java)
                    intent.putExtra("notif_url", it)
                    startActivityForResult.launch(intent)
                }
            }
            isNotification = true
        } else if (receivedBundle != null && receivedBundle.containsKey("book_promo_id")) {
            receivedBundle.getString("book_promo_id")?.let {
                // Chapter and section fall back to "1" when missing; all three ids are parsed with
                // Integer.parseInt before showBookPromo gets them.
                val cId = receivedBundle.getString("book_promo_chapter_id") ?: "1"

                val sId = receivedBundle.getString("book_promo_section_id") ?: "1"

                showBookPromo(
                    Integer.parseInt(it),
                    Integer.parseInt(cId),
                    Integer.parseInt(sId)
                )
            }
            isNotification = true
        } else if (receivedBundle != null && receivedBundle.containsKey("audio_book")) {
            val isAudioBook = receivedBundle.getString("audio_book")
            if (isAudioBook != null) {
                // The flag is compared case-insensitively, so "True" and "TRUE" also match; an
                // empty or missing book_id launches nothing.
                if (isAudioBook.lowercase(Locale.getDefault()) == "true") {
                    var bookId = receivedBundle.getString("book_id")
                    // isNullOrEmpty smart-casts the value to non-null after this line, so the
                    // later isNotEmpty call compiles.
                    if (bookId.isNullOrEmpty()) bookId = ""
                    if (bookId.isNotEmpty()) showAudioPromo(Integer.parseInt(bookId))
                }
            }
            isNotification = true

        } else if (receivedBundle != null && receivedBundle.containsKey("tamil_articles")) {
            val isArticle = receivedBundle.getString("tamil_articles")
            if (isArticle != null) {
                if (isArticle.lowercase(Locale.getDefault()) == "true") {
                    var tagId = receivedBundle.getString("tag_id")
                    if (tagId.isNullOrEmpty()) tagId = ""

                    var categoryId = receivedBundle.getString("category_id")
                    if (categoryId.isNullOrEmpty()) categoryId = ""

                    var articleId = receivedBundle.getString("article_id")
                    if (articleId.isNullOrEmpty()) articleId = ""

                    var keyword = receivedBundle.getString("keyword")
                    if (keyword.isNullOrEmpty()) keyword = ""

                    // Only one target is opened, in the order tag, category, keyword, article. For
                    // example, extras with both tag_id "12" and article_id "5" open the article
                    // list for tag 12 as Type6 and ignore the article.
                    if (tagId.isNotEmpty()) {
                        val intent = Intent(this, ArticlesListActivity::class.java)
                        intent.putExtra("CATEGORY_ID", Integer.parseInt(tagId))
                        intent.putExtra("TYPE", ArticleType.Type6.value)
                        intent.putExtra("IS_NOTIFICATION", true)
                        startActivityForResult.launch(intent)
                    } else if (categoryId.isNotEmpty()) {
                        val intent = Intent(this, ArticlesListActivity::class.java)
                        intent.putExtra("CATEGORY_ID", Integer.parseInt(categoryId))
                        intent.putExtra("TYPE", ArticleType.Type7.value)
                        intent.putExtra("IS_NOTIFICATION", true)
                        startActivityForResult.launch(intent)
                    } else if (keyword.isNotEmpty()) {
                        val intent = Intent(this, ArticlesListActivity::class.java)
                        intent.putExtra("KEYWORD", keyword)
                        intent.putExtra("TYPE", ArticleType.Type8.value)
                        intent.putExtra("IS_NOTIFICATION", true)
                        startActivityForResult.launch(intent)
                    } else if (articleId.isNotEmpty()) {
                        val intent = Intent(this, ArticleViewActivity::class.java)
                        intent.putExtra("ARTICLE_ID", Integer.parseInt(articleId))
                        intent.putExtra("IS_NOTIFICATION", true)
                        startActivityForResult.launch(intent)
                    }
                }
                // Unlike the earlier branches, this is set only when the tamil_articles value is
                // non-null.
                isNotification = true
            }

        } else {
            // Reached on a normal launch with no notification key; the rating dialog's three
            // buttons record a rating, reset the play count or record a refusal.
            if (app.canRatingNowShown()) {
                val dialog = RateNowDialog(this)
                dialog.show()
                dialog.setDialog(
                    {
                        openPlayStore(this, packageName)
                        app.setUserRated()
                    },
                    { app.resetTotalTimesPlayed() },
                    { app.setUserDenied() })
            }
        }

        // These flags come as typed extras, not string keys. Missing strings become empty through
        // orEmpty, and the fallback here uses plain startActivity, so returning from it does not
        // go through the ad callback.
        if (intent.getBooleanExtra("is_notif_promo", false)) {
            val appTitle = intent.getStringExtra("app_title").orEmpty()
            val appDescription = intent.getStringExtra("app_description").orEmpty()
            val appImageUrl = intent.getStringExtra("app_image_url").orEmpty()
            val appCode = intent.getStringExtra("app_id").orEmpty()

            if (appCode.isNotEmpty() && app.isDeviceOnline() && appTitle.isNotEmpty() && appDescription.isNotEmpty() && appImageUrl.isNotEmpty()) {
                showPromoDialog(
                    this,
                    appTitle,
                    appDescription,
                    appImageUrl
                ) {
                    openPlayStore(this, appCode)
                }
            } else {
                val intent = Intent(this@LaunchActivity, PromotionalActivity::class.java)
                startActivity(intent)
            }
        }
        if (intent.getBooleanExtra("is_notif_youtube_promo", false)) {
            val id = intent.getStringExtra("id")
            id?.let { showYoutube(this, it) }
        }
        // Missing ids fall back to book 1001, chapter 1 and section 1.
        if (intent.getBooleanExtra("is_book_promo", false)) {
            showBookPromo(
                intent.getIntExtra("book_id", 1001),
                intent.getIntExtra("chapter_id", 1),
                intent.getIntExtra("section_id", 1)
            )
        }
        if (intent.getBooleanExtra("is_audio_promo", false)) {
            showAudioPromo(intent.getIntExtra("book_id", 1001))
        }
    }

    /**
     * Offline, nothing is launched, but isNotification is still set. setAudioBookData is called
     * before the start, so the player finds its data ready.
     */
    private fun showAudioPromo(bookId: Int) {
        if (app.isDeviceOnline()) {
            val intent = Intent(this@LaunchActivity, AudioBookMediaPlayerActivity::class.java)
            app.setAudioBookData(bookId)
            intent.putExtra("BookId", bookId)
            intent.putExtra("MediaPlayerIntentFrom", app.audioBookIntentFromLaunch)
            startActivityForResult.launch(intent)
        }
        isNotification = true
    }

    /**
     * A book already on the shelf opens straight in the reader at the given chapter and section.
     * Any other book is looked up in the store JSON and opened in the preview screen with
     * IS_BOOK_PROMO set.
     */
    private fun showBookPromo(bookId: Int, chapterId: Int, sectionId: Int) {
        if (app.shelfBookIds.contains(bookId)) {
            val intent = Intent(this@LaunchActivity, BookReaderActivity::class.java)
            val book = app.shelfBooks.firstOrNull { it.bookId == bookId }
            // If the id is in shelfBookIds but no shelf entry matches, the intent carries only the
            // chapter and section.
            book?.setValuesToIntent(intent)
            intent.putExtra("ChapterId", chapterId)
            intent.putExtra("SectionId", sectionId)
            startActivityForResult.launch(intent)
        } else {
            // The store is re-read from the same source loadBooks uses: the copy in filesDir when
            // present, otherwise the bundled asset.
            if (app.hasLocalAssetFile(filesDir.absolutePath, "store_tamil.json")) {
                FileInputStream(filesDir.absolutePath + "/store_tamil.json")
                    .bufferedReader().use { it.readText() }
            } else {
                assets.open("store_tamil.json").bufferedReader().use { it.readText() }
            }.let {
                val json = JSONObject(it)
                val bookData = app.getBookData(json, bookId)
                app.setBookData(bookData)
                val intent = Intent(this@LaunchActivity, BookPreviewActivity::class.java)
                intent.putExtra("ChapterId", chapterId)
                intent.putExtra("SectionId", sectionId)
                intent.putExtra("IS_BOOK_PROMO", true)
                startActivityForResult.launch(intent)
            }
        }
        isNotification = true
    }

    /**
     * The file is read right away on the calling thread, but parsing and updateStore are posted to
     * the main looper, so they run after onCreate returns and its toolbar and ad setup are done.
     */
    private fun loadBooks() {
        val storeContent = if (app.hasLocalAssetFile(filesDir.absolutePath, "store_tamil.json"))
            FileInputStream(filesDir.absolutePath + "/store_tamil.json").bufferedReader().use { it.readText() }
        else
            assets.open("store_tamil.json").bufferedReader().use { it.readText() }
        Handler(Looper.getMainLooper()).post {
            updateStore(JSONObject(storeContent))
        }
    }

    /**
     * Builds one CategoryFragment per store category, passing its index, and installs a fresh
     * adapter each time; with no categories the pager is empty. currentItem picks the tab to show,
     * 0 by default, and refreshLaunch passes its own index through.
     */
    private fun refreshStoreList(currentItem: Int = 0) {
        val pagerPages = app.storeData.categories
            .mapIndexed { idx, _ -> CategoryFragment.newInstance(idx) }.toTypedArray()
        runOnUiThread {
            book_launch_viewpager.adapter = object : FragmentStateAdapter(this) {
                override fun getItemCount(): Int = pagerPages.size

                override fun createFragment(position: Int): Fragment = pagerPages[position]
            }
            // The old mediator has to be detached before a new one is attached, or both would keep
            // listening to the pager and the tab strip.
            tabLayoutMediator?.detach()
            // autoRefresh true rebuilds the tabs when the adapter's data changes; smoothScroll
            // false makes a tab tap jump straight to its page. Tab titles come from the category
            // at the same index.
            tabLayoutMediator = TabLayoutMediator(
                tabLayout, book_launch_viewpager, true, false
            ) { tab, position ->
                tab.text = app.storeData.categories[position].title
            }.also { it.attach() }
            book_launch_viewpager.currentItem = currentItem
        }
    }

    /**
     * An id of 0 means no audio book has been played, so a message appears instead. Playing needs
     * the device online, and any exception is logged, not thrown.
     */
    private fun openLastHeardBook() {
        try {
            val presetBookId = app.lastPlayedAudioBookId
            if (presetBookId == 0) {
                runOnUiThread {
                    showMessage(
                        "ஆடியோ",
                        "\u0b87\u0ba8\u0bcd\u0ba4\u0baa\u0bcd \u0baa\u0bc1\u0ba4\u0bbf\u0baf \u0baa\u0ba4\u0bbf\u0baa\u0bcd\u0baa\u0bbf\u0bb2\u0bcd \u0b87\u0bb0\u0bc1\u0ba8\u0bcd\u0ba4\u0bc1, \u0ba8\u0bc0\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0b8e\u0b99\u0bcd\u0b95\u0bb3\u0ba4\u0bc1 \u0b85\u0bb1\u0bcd\u0baa\u0bc1\u0ba4\u0bae\u0bbe\u0ba9 \u0b86\u0b9f\u0bbf\u0baf\u0bcb\u0b95\u0bcd\u0b95\u0bb3\u0bc8 \u0b89\u0bb3\u0bcd\u0bb3\u0bae\u0bcd \u0bae\u0b95\u0bbf\u0bb4\u0b95\u0bcd \u0b95\u0bc7\u0b9f\u0bcd\u0b9f\u0bc1\u0ba4\u0bcd \u0ba4\u0bbf\u0bb3\u0bc8\u0b95\u0bcd\u0b95\u0bb2\u0bbe\u0bae\u0bcd. \u0b87\u0ba4\u0bc7 \u0baa\u0bcb\u0bb2, \u0b8e\u0ba4\u0bbf\u0bb0\u0bcd\u0b95\u0bbe\u0bb2\u0ba4\u0bcd\u0ba4\u0bbf\u0bb2\u0bc1\u0bae\u0bcd \u0ba4\u0bca\u0b9f\u0bb0\u0bcd\u0ba8\u0bcd\u0ba4\u0bc1, \u0b87\u0ba9\u0bcd\u0ba9\u0bc1\u0bae\u0bcd \u0b8e\u0b99\u0bcd\u0b95\u0bb3\u0ba4\u0bc1 \u0baa\u0bb2 \u0b9a\u0bc6\u0baf\u0bb2\u0bbf\u0b95\u0bb3\u0bbf\u0bb2\u0bcd, \u0ba8\u0bc0\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0b89\u0bb3\u0bcd\u0bb3\u0bae\u0bcd \u0bae\u0b95\u0bbf\u0bb4\u0bb5\u0bc1\u0bae\u0bcd, \u0ba8\u0bc6\u0b9e\u0bcd\u0b9a\u0bae\u0bcd \u0ba4\u0bbf\u0bb3\u0bc8\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd.. \u0b87\u0ba4\u0bc7\u0baa\u0bcb\u0bb2, \u0b8e\u0b99\u0bcd\u0b95\u0bb3\u0ba4\u0bc1 \u0ba4\u0bb0\u0bae\u0bbe\u0ba9 \u0b86\u0b9f\u0bbf\u0baf\u0bcb\u0b95\u0bcd\u0b95\u0bb3\u0bc8 \u0b95\u0bc7\u0b9f\u0bcd\u0b9f\u0bc1 \u0bae\u0b95\u0bbf\u0bb4 \u0b87\u0bb0\u0bc1\u0b95\u0bcd\u0b95\u0bbf\u0ba9\u0bcd\u0bb1\u0bc0\u0bb0\u0bcd\u0b95\u0bb3\u0bcd.. \u0b8e\u0ba9\u0bcd\u0baa\u0ba4\u0ba9\u0bc8 \u0b85\u0ba9\u0bcd\u0baa\u0bc1\u0b9f\u0ba9\u0bcd \u0ba4\u0bc6\u0bb0\u0bbf\u0bb5\u0bbf\u0ba4\u0bcd\u0ba4\u0bc1 \u0ba8\u0bbe\u0b99\u0bcd\u0b95\u0bb3\u0bc1\u0bae\u0bcd \u0b89\u0bb5\u0b95\u0bc8 \u0b95\u0bca\u0bb3\u0bcd\u0b95\u0bbf\u0bb1\u0bcb\u0bae\u0bcd. \u0baa\u0bbf\u0bb0\u0baa\u0bb2\u0bae\u0bbe\u0ba9\u0bb5\u0bc8 \u0baa\u0b95\u0bc1\u0ba4\u0bbf\u0baf\u0bbf\u0bb2\u0bcd \u0b89\u0bb3\u0bcd\u0bb3 1001 \u0b87\u0bb0\u0bb5\u0bc1\u0b95\u0bb3\u0bcd \u0baa\u0bc1\u0ba4\u0bcd\u0ba4\u0b95\u0ba4\u0bcd\u0ba4\u0bc8 \u0b95\u0bc7\u0b9f\u0bcd\u0b9f\u0bc1 \u0bae\u0b95\u0bbf\u0bb4\u0bb2\u0bbe\u0bae\u0bcd. \u0ba8\u0ba9\u0bcd\u0bb1\u0bbf."
                    ) {}
                }
                return
            }
            if (app.isDeviceOnline()) {
                app.setAudioBookData(presetBookId)
                val intent = Intent(this@LaunchActivity, AudioBookMediaPlayerActivity::class.java)
                intent.putExtra("BookId", presetBookId)
                intent.putExtra("MediaPlayerIntentFrom", app.audioBookIntentFromLaunch)
                // Started with plain startActivity, so returning from the player does not run the
                // result callback or count toward the interstitial.
                startActivity(intent)
            } else {
                runOnUiThread {
                    showMessage(
                        "Sorry!",
                        "Please check your internet connection!"
                    ) {}
                }
            }
        } catch (e: Exception) {
            log(e.toString())
        }
    }

    private fun openLastReadBook() {
        val prefs = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        // -1 marks that no book has been read yet; the other keys fall back to chapter 1, section
        // 1, page 0, font size 2, font face 0, background 0 and portrait.
        val bookId = prefs.getInt("LastReadBookId", -1)
        if (bookId == -1) {
            showMessage(
                "No last read page",
                "\u0ba4\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0b95\u0b9f\u0bc8\u0b9a\u0bbf\u0baf\u0bbe\u0b95 \u0b8e\u0ba8\u0bcd\u0ba4 \u0baa\u0bc1\u0ba4\u0bcd\u0ba4\u0b95\u0bae\u0bc1\u0bae\u0bcd \u0b87\u0ba8\u0bcd\u0ba4 \u0b9a\u0bc6\u0baf\u0bb2\u0bbf\u0baf\u0bbf\u0bb2\u0bcd \u0baa\u0b9f\u0bbf\u0b95\u0bcd\u0b95\u0bb5\u0bbf\u0bb2\u0bcd\u0bb2\u0bc8."
            ) {}
        } else {
            // Book data is set on the application before the reader starts, since the intent
            // carries only ids and display settings.
            app.setBookData(bookId)
            val intent = Intent(this@LaunchActivity, BookReaderActivity::class.java)
            intent.putExtra("BookId", bookId)
            intent.putExtra("SectionId", prefs.getInt("LastReadSectionId", 1))
            intent.putExtra("ChapterId", prefs.getInt("LastReadChapterId", 1))
            intent.putExtra("PageId", prefs.getInt("LastReadPageId", 0))
            intent.putExtra("FontSize", prefs.getInt("LastReadFontSize", 2))
            intent.putExtra("FontFace", prefs.getInt("LastReadFontFace", 0))
            intent.putExtra("BackgroundId", prefs.getInt("LastReadBackground", 0))
            intent.putExtra("ScreenOrientation", prefs.getBoolean("LastReadOrientation", false))
            startActivity(intent)
        }
    }

    private fun prepareBilling() {
        // enablePendingPurchases is needed before build() in this billing library. The listener
        // receives new purchase updates: each PURCHASED entry removes ads and, if not yet
        // acknowledged, is acknowledged, since the library refunds purchases that are never
        // acknowledged.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { p0, p1 ->
                if (p0.responseCode == BillingClient.BillingResponseCode.OK && p1 != null) {
                    for (i in p1) {
                        if (i.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            app.setAdsRemoved()
                            removeAdsBanner()
                            if (!i.isAcknowledged) {
                                val acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(i.purchaseToken)
                                        .build()
                                // The acknowledgement result is only logged; ads are already
                                // marked removed whatever it returns.
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams) {
                                    Log.d("WHILOGS", "billingResult: ${it.responseCode}, ${it.debugMessage}")
                                }
                            }
                        }
                    }
                }
            }.build()

        // Once connected, current purchases and purchase history are both checked for the
        // ad-removal product id, so an earlier buyer has ads removed even after a reinstall.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(p0: BillingResult) {
                // On any setup failure neither query runs and the ads stay on.
                if (p0.responseCode != BillingClient.BillingResponseCode.OK) return
                billingClient.queryPurchasesAsync(
                    BillingClient.SkuType.INAPP
                ) { _, purchasesList ->
                    for (i in purchasesList) {
                        for (sku in i.skus) {
                            if (sku == resources.getString(R.string.iapp_id)) {
                                app.setAdsRemoved()
                                removeAdsBanner()
                            }
                        }
                    }
                }
                billingClient.queryPurchaseHistoryAsync(
                    BillingClient.SkuType.INAPP
                ) { billingResult, list ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                        for (i in list) {
                            for (sku in i.skus) {
                                if (sku == resources.getString(R.string.iapp_id)) {
                                    app.setAdsRemoved()
                                    removeAdsBanner()
                                }
                            }
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Hides the banner, drops the exit dialog's native ad if that dialog exists, and asks every
     * shown category fragment to hide its remove-ads banner.
     */
    private fun removeAdsBanner() {
        book_launch_ad_banner.visibility = View.GONE
        exitDialog?.removeNativeAd()
        hideRemoveAdsBanner()
    }

    private fun hideRemoveAdsBanner() {
        runOnUiThread {
            // FragmentStateAdapter adds its pages to this activity's supportFragmentManager, which
            // is how the category pages are found here.
            for (it in supportFragmentManager.fragments) {
                if (it is CategoryFragment) {
                    it.hideRemoveAdBanner()
                }
            }
        }
    }

    private fun prepareNativeAds() {
        exitDialog = ExitDialog(this)
        // Asks the new dialog to load its native ad right away, so it is ready when back is
        // pressed.
        exitDialog!!.refreshNativeAd()
    }

    /**
     * Hides the content behind the loading view, then picks a case. With ads removed, content
     * comes back at once. When the shared counter is a multiple of 4 and an ad is loaded, the ad
     * shows and the counter advances. If no ad is ready at that point, the counter stays put, so
     * the next return tries again. Otherwise content comes back and the counter advances. For
     * example, counts 0, 1, 2, 3, 4 show an ad at 0 and 4 only.
     */
    public fun showArticleAd() {
        showLoadingView()
        val openCount = app.activityOpenCount
        if (app.adsRemoved) {
            hideLoadingView()
        } else if ((openCount % 4 == 0)) {
            if (interstitialAdMob != null) {
                // The callback must be set before show(), so dismissal or a failed show brings the
                // content back from the loading view.
                setCallBack()
                interstitialAdMob?.show(this@LaunchActivity)
                activityOpenCount += 1
                app.activityOpenCount = activityOpenCount
            } else {
                hideLoadingView()
            }
        } else {
            hideLoadingView()
            activityOpenCount += 1
            app.activityOpenCount = activityOpenCount
        }
    }

    private fun setCallBack() {
        interstitialAdMob?.fullScreenContentCallback = object : FullScreenContentCallback() {
            // After dismissal a new interstitial is requested, ready for the next multiple of 4.
            override fun onAdDismissedFullScreenContent() {
                hideLoadingView()
                prepareAdMobInterstitial()
                hideLoadingView()
            }

            override fun onAdFailedToShowFullScreenContent(p0: AdError?) {
                hideLoadingView()
            }

            // Clearing the reference as soon as the ad appears stops a second show of the same
            // object; the dismiss handler then loads the next one.
            override fun onAdShowedFullScreenContent() {
                interstitialAdMob = null
            }
        }
    }

    /**
     * Reverses showLoadingView. The ad banner is shown again here, even after a purchase has
     * hidden it.
     */
    private fun hideLoadingView() {
        launch_loading_layout.visibility = View.GONE
        book_launch_toolbar.visibility = View.VISIBLE
        book_launch_ad_banner.visibility = View.VISIBLE
        tabLayout.visibility = View.VISIBLE
        book_launch_viewpager.visibility = View.VISIBLE

    }

    private fun showLoadingView() {
        launch_loading_layout.visibility = View.VISIBLE
        book_launch_toolbar.visibility = View.GONE
        book_launch_ad_banner.visibility = View.GONE
        tabLayout.visibility = View.GONE
        book_launch_viewpager.visibility = View.GONE
    }

    // Prepare AdMob - Interstitial
    fun prepareAdMobInterstitial() {
        // Loads one interstitial asynchronously. On success it becomes the next ad showArticleAd
        // can show; on failure the reference is cleared and the loading view hidden, so content is
        // never left behind it.
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            adIdInterstitial,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    log(adError.message)
                    interstitialAdMob = null
                    hideLoadingView()
                }

                override fun onAdLoaded(p0: InterstitialAd) {
                    log("Ad was loaded.")
                    interstitialAdMob = p0
                }
            })
    }

    /**
     * Called by a category fragment to rebuild the pager and come back to the given tab.
     */
    override fun refreshLaunch(tabIndex: Int) {
        refreshStoreList(tabIndex)
    }

    /**
     * Entries that are not BookData are ignored. An audio book asks the user to read or to listen,
     * and each choice calls the matching delegate method with the same category and position.
     */
    override fun bookClicked(category: CategoryData, position: Int) {
        val pData = category.pageData[position]
        if (pData is BookData) {
            if (pData.isAudioBook) {
                this@LaunchActivity.askUser(
                    "தேர்வு செய்யவும்",
                    "\u0b87\u0ba8\u0bcd\u0ba4 \u0baa\u0bc1\u0ba4\u0bcd\u0ba4\u0b95\u0bae\u0bcd \u0b86\u0b9f\u0bbf\u0baf\u0bcb \u0bae\u0bb1\u0bcd\u0bb1\u0bc1\u0bae\u0bcd \u0bb5\u0bbe\u0b9a\u0bbf\u0baa\u0bcd\u0baa\u0bc1 \u0baa\u0b95\u0bc1\u0ba4\u0bbf\u0b95\u0bb3\u0bc8 \u0b95\u0bca\u0ba3\u0bcd\u0b9f\u0bc1\u0bb3\u0bcd\u0bb3\u0ba4\u0bc1, \u0b85\u0bb5\u0bb1\u0bcd\u0bb1\u0bbf\u0bb2\u0bcd \u0b8f\u0ba4\u0bc7\u0ba9\u0bc1\u0bae\u0bcd \u0b92\u0ba9\u0bcd\u0bb1\u0bc8\u0ba4\u0bcd \u0ba4\u0bc7\u0bb0\u0bcd\u0ba8\u0bcd\u0ba4\u0bc6\u0b9f\u0bc1\u0b99\u0bcd\u0b95\u0bb3\u0bcd",
                    Pair("படிக்க") { readBookClicked(category, position) },
                    Pair("கேட்க") { listenBookClicked(category, position) }
                )
            } else {
                readBookClicked(category, position)
            }
        }
    }

    /**
     * setBookData runs first because both target screens read the current book from the
     * application. A book on the shelf opens in the reader with its saved values; any other book
     * opens in the preview screen.
     */
    override fun readBookClicked(category: CategoryData, position: Int) {
        val pData = category.pageData[position]
        if (pData is BookData) {
            app.setBookData(pData)
            val activity =
                if (app.shelfBookIds.contains(pData.id))
                    BookReaderActivity::class.java
                else
                    BookPreviewActivity::class.java
            val intent = Intent(this@LaunchActivity, activity)
            app.shelfBooks.firstOrNull { it.bookId == pData.id }?.setValuesToIntent(intent)
            startActivity(intent)
        }
    }

    /**
     * Listening needs the device online; offline, only a message appears, and nothing is launched.
     */
    override fun listenBookClicked(category: CategoryData, position: Int) {
        if (app.isDeviceOnline()) {
            val pData = category.pageData[position]
            if (pData is BookData) {
                val intent = Intent(this@LaunchActivity, AudioBookMediaPlayerActivity::class.java)
                app.setAudioBookData(pData)
                intent.putExtra("BookId", pData.id)
                intent.putExtra("MediaPlayerIntentFrom", app.audioBookIntentFromLaunch)
                startActivity(intent)
            }
        } else {
            runOnUiThread {
                showMessage(
                    "Sorry!",
                    "Please check your internet connection!"
                ) {}
            }
        }
    }

    /**
     * The app id is passed to openPlayStore as received, with no trimming, unlike the notification
     * path.
     */
    override fun promoClicked(appId: String) {
        openPlayStore(this, appId)
    }
}
