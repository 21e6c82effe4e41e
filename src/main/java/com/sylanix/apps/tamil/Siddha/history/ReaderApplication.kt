/*
 * Holds the app-wide state: the store catalogue parsed from JSON, the selected reading and audio
 * books, book meta read from disk, and many flags and records kept in one private
 * SharedPreferences file. Shelf lists are stored in that file as strings, book records joined by
 * "~~" and audio ids by "~". Each getter re-parses the stored string, and each adder rewrites it
 * whole. Writes use apply, so they return at once and reach disk in the background. Plain var
 * fields last only as long as the process.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import com.google.firebase.FirebaseApp
import com.sylanix.apps.tamil.Siddha.history.data.AppData
import com.sylanix.apps.tamil.Siddha.history.data.AudioBookmarkData
import com.sylanix.apps.tamil.Siddha.history.data.BookData
import com.sylanix.apps.tamil.Siddha.history.data.BookMeta
import com.sylanix.apps.tamil.Siddha.history.data.CategoryData
import com.sylanix.apps.tamil.Siddha.history.data.ChapterData
import com.sylanix.apps.tamil.Siddha.history.data.PagerData
import com.sylanix.apps.tamil.Siddha.history.data.ReaderBookmarkData
import com.sylanix.apps.tamil.Siddha.history.data.SectionMeta
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The store's tabs as loaded from the store JSON.
 */
class StoreData(val categories: List<CategoryData> = listOf())

/**
 * State shared by the screens. What outlives the process is kept in the "sylanix.reader.pref"
 * preferences that the screens read and write themselves.
 */
class ReaderApplication : Application() {

    /**
     * Lazy, so the file is opened on first use. Properties below read it afresh on every access;
     * only favoriteArticles keeps its own copy.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE) }

    /**
     * Runs once per process, before any screen, so the start count below rises once per cold
     * start, not once per screen opened.
     */
    override fun onCreate() {
        super.onCreate()
        // From the google_app_id, gcm_defaultSenderId, google_api_key and project_id strings.
        FirebaseApp.initializeApp(this)
        // Every start of the app counts towards the rating prompt.
        prefs.edit().putInt("TotalTimesPlayed", prefs.getInt("TotalTimesPlayed", 0) + 1).apply()
    }

    // ---------------------------------------------------------------- store

    var storeData = StoreData()
        /**
         * Only loadStoreJSON replaces it, always as a whole new StoreData.
         */
        private set
    /**
     * The book a screen is working on, set by either form of setBookData.
     */
    var bookData: BookData? = null
        private set

    /**
     * Store JSON: {"version": n, "categories": [{"title": …, "books": [book…]} or {"title": …,
     * "apps": [{"id", "title", "desc"}…]}]}.
     */
    fun loadStoreJSON(json: JSONObject) {
        // A category may carry both books and apps, with its books placed first in its pages. A
        // missing "categories" or "title" key throws JSONException, and storeData then stays as it
        // was, because it is assigned only after the whole map succeeds.
        val categories = json.getJSONArray("categories")
        storeData = StoreData((0 until categories.length()).map { i ->
            val category = categories.getJSONObject(i)
            val pages = mutableListOf<PagerData>()
            category.optJSONArray("books")?.let { books ->
                for (b in 0 until books.length()) pages.add(bookOf(books.getJSONObject(b)))
            }
            category.optJSONArray("apps")?.let { apps ->
                for (a in 0 until apps.length()) {
                    val app = apps.getJSONObject(a)
                    pages.add(AppData(app.getString("id"), app.getString("title"), app.optString("desc")))
                }
            }
            CategoryData(category.getString("title"), pages)
        })
    }

    /**
     * Only id and title are required. The other fields fall back to an empty string, 0 or false,
     * and missing tags or comments give empty lists.
     */
    private fun bookOf(book: JSONObject) = BookData(
        book.getInt("id"), book.getString("title"), book.optString("author"),
        book.optString("published"), book.optString("desc"),
        book.optJSONArray("tags")?.let { t -> (0 until t.length()).map { t.getString(it) } } ?: listOf(),
        book.optJSONArray("comments")?.let { c -> (0 until c.length()).map { c.getString(it) } } ?: listOf(),
        book.optInt("size"), book.optBoolean("audio")
    )

    /** The book of that id in a store JSON, null when the store has no such book. */
    fun getBookData(json: JSONObject, bookId: Int): BookData? {
        // Scans the categories in order and returns the first book with a matching id, skipping
        // categories without "books". It reads the JSON it is given, not storeData.
        val categories = json.getJSONArray("categories")
        for (i in 0 until categories.length()) {
            val books = categories.getJSONObject(i).optJSONArray("books") ?: continue
            for (b in 0 until books.length()) {
                if (books.getJSONObject(b).getInt("id") == bookId) return bookOf(books.getJSONObject(b))
            }
        }
        return null
    }

    /**
     * Recomputed on every read. A book listed in several categories appears once, with its first
     * copy kept.
     */
    private val storeBooks: List<BookData>
        get() = storeData.categories.flatMap { it.pageData }.filterIsInstance<BookData>().distinctBy { it.id }

    /** Books whose title, author or tags hold the keyword. */
    fun searchStore(keyword: String): Array<BookData> {
        // A case-insensitive substring match on the trimmed keyword; for example, " tamil "
        // becomes "tamil" and matches a title "Tamil History". A blank keyword matches every book,
        // because every string contains the empty string.
        val word = keyword.trim().lowercase()
        return storeBooks.filter { book ->
            book.title.lowercase().contains(word) || book.author.lowercase().contains(word) ||
                book.tags.any { it.lowercase().contains(word) }
        }.toTypedArray()
    }

    fun setBookData(book: BookData?) {
        bookData = book
    }

    fun setBookData(bookId: Int) {
        // Null when the id is not in the loaded store, which includes any call made before
        // loadStoreJSON.
        bookData = storeBooks.firstOrNull { it.id == bookId }
    }

    fun hasLocalAssetFile(dir: String, name: String) = File(dir, name).exists()

    // ---------------------------------------------------------------- shelf and downloads

    /** Shelf records as BookReaderActivity.savePagePreferences writes them. */
    val shelfBooks: List<ReaderBookmarkData>
        get() = prefs.getString("StoreShelfBooks", "")!!.split("~~").mapNotNull { ReaderBookmarkData.ofShelfRecord(it) }

    /**
     * Derived from shelfBooks, so it re-reads and re-parses the preferences on every access.
     */
    val shelfBookIds: List<Int>
        get() = shelfBooks.map { it.bookId }

    /** The packaged book starts on the shelf at its first page. */
    fun addPackagedBookToShelf() {
        // Repeated calls add nothing, because addToShelf skips ids already on the shelf.
        addToShelf(PACKAGED_BOOK_ID)
    }

    /**
     * Records are separated by "~~" and fields within a record by "~". A new book always starts
     * with the fixed record below, and the first record is written without a leading separator.
     * For example, a shelf holding the 1028 record gains book 7 as that record, then "~~", then
     * "7~1~1~0~1~2~0~false".
     */
    internal fun addToShelf(bookId: Int) {
        if (bookId in shelfBookIds) return
        val record = "$bookId~1~1~0~1~2~0~false"
        val shelf = prefs.getString("StoreShelfBooks", "")!!
        prefs.edit().putString("StoreShelfBooks", if (shelf.isEmpty()) record else "$shelf~~$record").apply()
    }

    /** Set by a finished download; the launch screen rebuilds its tabs once it sees it. */
    var hasBookDownloaded = false

    /**
     * Only raises the flag and logs; the shelf itself is written by addToShelf.
     */
    fun bookDownloaded(bookId: Int) {
        hasBookDownloaded = true
        log("book $bookId downloaded")
    }

    /**
     * Ids joined by "~". toIntOrNull drops any non-numeric piece, including the single empty piece
     * that an empty string splits into.
     */
    val downloadedAudioBookIds: List<Int>
        get() = prefs.getString("AudioShelfBooks", "")!!.split("~").mapNotNull { it.toIntOrNull() }

    /**
     * For example, a stored "3~9" becomes "3~9~12" when 12 is added; adding 9 again writes
     * nothing.
     */
    internal fun addToAudioShelf(bookId: Int) {
        if (bookId in downloadedAudioBookIds) return
        prefs.edit().putString("AudioShelfBooks", (downloadedAudioBookIds + bookId).joinToString("~")).apply()
    }

    /**
     * Book meta: {"id", "title", "hasImages", "audioTitleColor", "sections": [{"id", "title",
     * "chapters": [titles], "audio": [{"chapter", "title", "duration" in ms}]}]}. The packaged book
     * reads it from assets, the others from filesDir/<id>/<id>.json. Null when it can't be read.
     */
    fun loadBookMeta(bookId: Int): BookMeta? = try {
        // Only the packaged book is read from the app's assets. Any other id is read only after a
        // download has unpacked its folder into filesDir.
        val text = if (bookId == PACKAGED_BOOK_ID) assets.open("$bookId.json").bufferedReader().use { it.readText() }
        else File(filesDir, "$bookId/$bookId.json").readText()
        val json = JSONObject(text)
        val sections = json.getJSONArray("sections")
        BookMeta(json.getInt("id"), json.getString("title"), json.optBoolean("hasImages"),
            json.optString("audioTitleColor", "#FFFFFF"), (0 until sections.length()).map { i ->
                val s = sections.getJSONObject(i)
                // Inside apply, id is the section's own id, so each audio chapter records the
                // section it belongs to.
                SectionMeta(s.getInt("id"), s.getString("title")).apply {
                    val titles = s.getJSONArray("chapters")
                    chapters = (0 until titles.length()).map { titles.getString(it) }
                    // A section without "audio" gets an empty list. A section without "chapters"
                    // throws, which makes the whole meta null.
                    val audio = s.optJSONArray("audio") ?: JSONArray()
                    audioChapters = (0 until audio.length()).map { a ->
                        val c = audio.getJSONObject(a)
                        // duration is 0 when the entry has none.
                        ChapterData(id, c.getInt("chapter"), c.getString("title"), c.optInt("duration"))
                    }
                }
            })
    } catch (e: Exception) {
        // Any failure, whether a missing file, bad JSON or a missing required key, is logged and
        // returned as null rather than thrown.
        log("meta of book $bookId: $e")
        null
    }

    /**
     * The audio player and the reader read the same meta file.
     */
    fun loadAudioBookMeta(bookId: Int): BookMeta? = loadBookMeta(bookId)

    // ---------------------------------------------------------------- bookmarks

    /** Page bookmarks as BookReaderActivity.bookmarkPage writes them. */
    val readerBookMarks: List<ReaderBookmarkData>
        get() = prefs.getString("PrefReaderBookmarks", "")!!.split("~~").mapNotNull { ReaderBookmarkData.ofBookmarkRecord(it) }

    /** Audio bookmarks as AudioBookMediaPlayerActivity.bookmarkAudio writes them. */
    val audioBookMarks: Array<AudioBookmarkData>
        get() = prefs.getString("PrefAudioBookmarks", "")!!.split("~~").mapNotNull { AudioBookmarkData.ofRecord(it) }.toTypedArray()

    // ---------------------------------------------------------------- audio

    var audioBookData: BookData? = null
        private set

    fun setAudioBookData(book: BookData?) {
        audioBookData = book
    }

    /**
     * Looks the id up in storeBooks, as setBookData(Int) does; null when the store lacks that id.
     */
    fun setAudioBookData(bookId: Int) {
        audioBookData = storeBooks.firstOrNull { it.id == bookId }
    }

    /**
     * 0 when no id has been stored yet.
     */
    var lastPlayedAudioBookId: Int
        get() = prefs.getInt("LastPlayedAudioBookId", 0)
        set(value) = prefs.edit().putInt("LastPlayedAudioBookId", value).apply()

    /** "section-chapter-milliseconds" of where the book was left, its start when never played. */
    fun getAudioBookLastTiming(bookId: Int): String? = prefs.getString("AudioBookLastTiming$bookId", "1-1-0")

    /**
     * For example, section 2, chapter 5 at 61000 ms is stored as "2-5-61000" under a key ending in
     * the book id.
     */
    fun setAudioBookLastTiming(bookId: Int, sectionId: Int, chapterId: Int, milliseconds: Int) {
        prefs.edit().putString("AudioBookLastTiming$bookId", "$sectionId-$chapterId-$milliseconds").apply()
    }

    /**
     * Kept in memory only, so playback speed returns to 1 in each new process.
     */
    var audioBookMediaPlayerPlaybackSpeed = 1f
    var isAdsbreak = false

    /** True for 12 hours after a rewarded ad was watched. */
    var isUserRewarded: Boolean
        get() = prefs.getBoolean("IsUserRewarded", false) &&
            System.currentTimeMillis() - prefs.getLong("RewardedTimeStamp", 0) < REWARD_MILLIS
        set(value) = prefs.edit().putBoolean("IsUserRewarded", value).apply()

    /**
     * Call this together with setting isUserRewarded to true. With no stamp saved, the age is
     * measured from 0, so the flag reads false.
     */
    fun setRewardedTimeStamp() {
        prefs.edit().putLong("RewardedTimeStamp", System.currentTimeMillis()).apply()
    }

    /**
     * Each command string equals its own property name, and the receiving side compares these
     * string values.
     */
    val audioBookControlInitMediaData = "audioBookControlInitMediaData"
    val audioBookControlPlayNewChapter = "audioBookControlPlayNewChapter"
    val audioBookControlPlayPause = "audioBookControlPlayPause"
    val audioBookControlStop = "audioBookControlStop"
    val audioBookControlSeeking = "audioBookControlSeeking"
    val audioBookControlPlaybackSpeed = "audioBookControlPlaybackSpeed"
    val audioBookControl30SBackWard = "audioBookControl30SBackWard"
    val audioBookControl30SForward = "audioBookControl30SForward"
    val audioBookControlPlayNext = "audioBookControlPlayNext"
    val audioBookControlPlayPrevious = "audioBookControlPlayPrevious"

    val audioBookIntentFromLaunch = "audioBookIntentFromLaunch"
    val audioBookIntentFromBookReader = "audioBookIntentFromBookReader"
    /**
     * The bookmark source is also a companion constant, so it can be used without an application
     * instance.
     */
    val audioBookIntentFromBookMark = AUDIO_BOOK_INTENT_FROM_BOOKMARK
    val audioBookIntentFromNotification = "audioBookIntentFromNotification"

    // ---------------------------------------------------------------- ads, rating, notices

    /** Set only by a purchase that the billing client reports. */
    val adsRemoved: Boolean
        get() = prefs.getBoolean("AdsRemoved", false)

    /**
     * Nothing in this class clears the flag, so once set it stays for as long as the preferences
     * exist.
     */
    fun setAdsRemoved() {
        prefs.edit().putBoolean("AdsRemoved", true).apply()
    }

    /**
     * Nothing in this class writes AdsRemovedBanner; it reads false until that key is stored.
     */
    val adsRemovedBannerPref: Boolean
        get() = prefs.getBoolean("AdsRemovedBanner", false)

    /**
     * Counts in memory only and starts again at 0 in each new process.
     */
    var activityOpenCount = 0

    /** Once the app has been started often enough, until the user rates or refuses. */
    fun canRatingNowShown() = !prefs.getBoolean("IsUserRated", false) && !prefs.getBoolean("IsUserDenied", false) &&
        prefs.getInt("TotalTimesPlayed", 0) >= RATING_AFTER_STARTS

    /**
     * Restarts the count. For example, after 5 cold starts the prompt may show; once reset, it may
     * show again only after 5 more, unless rated or denied has been set.
     */
    fun resetTotalTimesPlayed() {
        prefs.edit().putInt("TotalTimesPlayed", 0).apply()
    }

    fun setUserRated() {
        prefs.edit().putBoolean("IsUserRated", true).apply()
    }

    fun setUserDenied() {
        prefs.edit().putBoolean("IsUserDenied", true).apply()
    }

    /**
     * Overwrites the stamp on every call, so the key holds the time of the latest call.
     */
    fun setAppOpened() {
        prefs.edit().putLong("IS_INSTALL_DATE_RECEIVED", System.currentTimeMillis()).apply()
    }

    /**
     * The key includes the version code, so each new build shows its notes once.
     */
    val isWhatsNewShown: Boolean
        get() = prefs.getBoolean("IS_WHATS_NEW_SHOWN_${BuildConfig.VERSION_CODE}", false)

    fun setWhatsNewShown() {
        prefs.edit().putBoolean("IS_WHATS_NEW_SHOWN_${BuildConfig.VERSION_CODE}", true).apply()
    }

    fun setBookmarkResetInformed() {
        prefs.edit().putBoolean("IS_BOOKMARK_RESET_SHOWN", true).apply()
    }

    fun hasUserShownGestureHelp() = prefs.getBoolean("IS_GESTURE_HELP_SHOWN", false)

    fun userHasShownGestureHelp() {
        prefs.edit().putBoolean("IS_GESTURE_HELP_SHOWN", true).apply()
    }

    /**
     * An empty string until a token is stored.
     */
    var FCMDeviceToken: String
        get() = prefs.getString("FCMDeviceToken", "")!!
        set(value) = prefs.edit().putString("FCMDeviceToken", value).apply()

    /**
     * True only when an active network reports itself connected. With no active network, the null
     * result compared with true gives false.
     */
    fun isDeviceOnline(): Boolean {
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return connectivity.activeNetworkInfo?.isConnected == true
    }

    // ---------------------------------------------------------------- articles

    var articleViewed = false

    /** "id~~title~~short_desc~~thumbnail_url" of each favourite article, the saved ones from the first use. */
    val favoriteArticles: MutableSet<String> by lazy { prefs.getStringSet("FavouriteArticles", setOf())!!.toMutableSet() }

    /**
     * Replaces the in-memory set with the stored one, dropping any changes not yet saved.
     */
    fun loadFavouriteArticles() {
        favoriteArticles.clear()
        favoriteArticles.addAll(prefs.getStringSet("FavouriteArticles", setOf())!!)
    }

    /**
     * The set is copied both when loaded and when saved, because SharedPreferences forbids
     * changing the instance it returns.
     */
    fun saveFavoriteArticles() {
        prefs.edit().putStringSet("FavouriteArticles", favoriteArticles.toSet()).apply()
    }

    /** Ids joined by "~~". */
    var likedArticles: String?
        get() = prefs.getString("LikedArticles", "")
        set(value) = prefs.edit().putString("LikedArticles", value).apply()

    /**
     * Uses the same "~~"-joined form as likedArticles. Setting null removes the key, so the next
     * read gives an empty string.
     */
    var disLikedArticles: String?
        get() = prefs.getString("DisLikedArticles", "")
        set(value) = prefs.edit().putString("DisLikedArticles", value).apply()

    /** Added to each text size of the article screen, in sp. */
    val articleViewFontSize: Float
        get() = prefs.getFloat("ArticleViewFontSize", 0f)

    /**
     * For example, a stored 2 turns 16 sp text on the article screen into 18 sp.
     */
    fun saveArticleViewFontSize(size: Float) {
        prefs.edit().putFloat("ArticleViewFontSize", size).apply()
    }

    companion object {
        /**
         * The one book whose meta comes from assets rather than filesDir, and the one
         * addPackagedBookToShelf puts on the shelf.
         */
        const val PACKAGED_BOOK_ID = 1028
        const val AUDIO_BOOK_INTENT_FROM_BOOKMARK = "audioBookIntentFromBookMark"
        /**
         * Computed as a Long: 43,200,000 ms.
         */
        private const val REWARD_MILLIS = 12 * 60 * 60 * 1000L
        /**
         * The number of cold starts counted in onCreate before canRatingNowShown becomes true, as
         * long as the user has neither rated nor refused.
         */
        private const val RATING_AFTER_STARTS = 5
    }
}
