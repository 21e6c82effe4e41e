/*
 * Top-level helpers shared by the screens: alert dialogs, image and banner loading, intents to
 * outside apps and pages, unit conversion, click animation, JSON and time formatting, JSON over
 * HTTP, and zip downloads with a progress dialog. Most helpers come in two forms: a plain function
 * that takes the Activity, and an extension on Activity that forwards to it. Both forms would have
 * the same JVM signature, so each extension carries its own @JvmName to let the two live in one
 * file class. The HTTP helpers work on a new thread and deliver every result through
 * runOnUiThread, so callbacks may touch views directly.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.Siddha.history.data.BookData
import com.sylanix.apps.tamil.Siddha.history.dialog.ProgressBarDialog
import com.sylanix.apps.tamil.Siddha.history.util.ZipFileDownloader
import com.sylanix.apps.tamil.Siddha.history.util.ZipFileDownloaderListener
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Not private, so other screens can request interstitial and rewarded ads; the private banner id
 * below is read only by showBanner.
 */
val adIdInterstitial = "ca-app-pub-interstitial"
val adIdRewarded = "ca-app-pub-rewarded"
private const val adIdBanner = "ca-app-pub-banner"
private const val developerPage = "https://play.google.com/store/apps/dev?id=sylanix"
private const val facebookPage = "https://www.facebook.com/sylanix"

/**
 * Every debug message shares one tag, so filtering the log on it shows only this app's own
 * messages.
 */
fun log(message: String) {
    Log.d("WHILOGS", message)
}

// ------------------------------------------------------------------------ dialogs

fun showMessage(activity: Activity, title: String, message: String, cancelable: Boolean = true, handler: () -> Unit) {
    // A finishing activity can no longer host a window, so the call is dropped and handler never
    // runs. Dismissing the dialog with back or an outside touch also skips handler, because only
    // the OK button calls it.
    if (activity.isFinishing) return
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .setPositiveButton("OK") { _, _ -> handler() }
        .show()
}

@JvmName("showMessageOn")
fun Activity.showMessage(title: String, message: String, cancelable: Boolean = true, handler: () -> Unit) =
    showMessage(this, title, message, cancelable, handler)

fun askUser(
    activity: Activity, title: String, message: String,
    action1: Pair<String, () -> Unit>, action2: Pair<String, () -> Unit>, cancelable: Boolean = true
) {
    // Each button runs the lambda of its own pair. A cancel by back or an outside touch runs
    // neither lambda.
    if (activity.isFinishing) return
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .setPositiveButton(action1.first) { _, _ -> action1.second() }
        .setNegativeButton(action2.first) { _, _ -> action2.second() }
        .show()
}

@JvmName("askUserOn")
fun Activity.askUser(
    title: String, message: String,
    action1: Pair<String, () -> Unit>, action2: Pair<String, () -> Unit>, cancelable: Boolean = true
) = askUser(this, title, message, action1, action2, cancelable)

/** A promoted app with its image; install runs on the positive answer. */
fun showPromoDialog(activity: Activity, title: String, description: String, imageUrl: String, install: () -> Unit) {
    // The image is fetched asynchronously into the new view, so the dialog may first appear
    // without it. "Later" has a null listener, so it only dismisses the dialog.
    if (activity.isFinishing) return
    val image = ImageView(activity)
    showImage(activity, imageUrl, image)
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(description)
        .setView(image)
        .setPositiveButton("Install") { _, _ -> install() }
        .setNegativeButton("Later", null)
        .show()
}

// ------------------------------------------------------------------------ images and ads

fun showImage(activity: Activity, url: String, imageView: ImageView) {
    val imageLoader = ImageLoader.getInstance()
    // The loader is a process-wide singleton. It is initialised on first use with the application
    // context, so the loader never holds an activity, and later calls reuse that first
    // configuration.
    if (!imageLoader.isInited) imageLoader.init(ImageLoaderConfiguration.Builder(activity.applicationContext).build())
    imageLoader.displayImage(url, imageView)
}

@JvmName("showImageOn")
fun Activity.showImage(url: String, imageView: ImageView) = showImage(this, url, imageView)

/** Adds the ad banner to the layout. */
fun showBanner(activity: Activity, layout: ViewGroup) {
    // The ad unit id is set before loadAd, which needs it to request an ad. The view is added to
    // the layout first, so it takes its place once the ad arrives.
    val banner = AdView(activity)
    banner.setAdUnitId(adIdBanner)
    layout.addView(banner)
    banner.loadAd(AdRequest.Builder().build())
}

// ------------------------------------------------------------------------ outside screens

private fun openUrl(activity: Activity, app: Uri, web: Uri) {
    // Tries the app's own URI scheme first. When no installed app handles that scheme,
    // startActivity throws ActivityNotFoundException and the https form of the same page opens
    // instead.
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, app))
    } catch (e: ActivityNotFoundException) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, web))
    }
}

/**
 * For an app id x, this tries the market: details URI for x first, then the store's https details
 * page for x.
 */
fun openPlayStore(activity: Activity, appId: String) = openUrl(
    activity, Uri.parse("market://details?id=$appId"), Uri.parse("https://play.google.com/store/apps/details?id=$appId")
)

/**
 * These two go straight to the https page, with no app-scheme attempt first.
 */
fun openPlayStoreChannel(activity: Activity) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(developerPage)))

fun openFaceBook(activity: Activity) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facebookPage)))

/**
 * The same fallback as openPlayStore: the vnd.youtube scheme with the video id, then the watch
 * page on the web.
 */
fun showYoutube(activity: Activity, id: String) = openUrl(
    activity, Uri.parse("vnd.youtube:$id"), Uri.parse("https://www.youtube.com/watch?v=$id")
)

/**
 * A chooser with a null title shows the system share sheet under its default heading.
 */
fun shareText(activity: Activity, text: String) {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    activity.startActivity(Intent.createChooser(intent, null))
}

/**
 * Logs the named event with an empty parameter bundle.
 */
fun sendFirebaseEvent(analytics: FirebaseAnalytics, name: String) = analytics.logEvent(name, Bundle())

@JvmName("sendFirebaseEventOn")
fun FirebaseAnalytics.sendFirebaseEvent(name: String) = sendFirebaseEvent(this, name)

// ------------------------------------------------------------------------ views

fun dpToPixel(context: Context, dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

/**
 * Divides by scaledDensity, which includes the user's font scale. For example, 48 px at density 3
 * and font scale 1 gives 16 sp.
 */
@Suppress("DEPRECATION")
fun pixelsToSp(activity: Activity, context: Context, pixels: Float): Float = pixels / context.resources.displayMetrics.scaledDensity

@Suppress("DEPRECATION")
fun hideSystemNavigationBar(activity: Activity) {
    // Hides both the navigation bar and the status bar. With IMMERSIVE_STICKY, a swipe shows the
    // bars only briefly, and they hide again without the flags being reset.
    activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
}

/** Plays the click animation on the view, then runs the action. */
fun clickAnimation(view: View, context: Context, action: () -> Unit) {
    // Replaces any earlier click listener on the view. action runs when the animation ends, not at
    // the moment of the tap.
    view.setOnClickListener { buttonPressAnimation(it, context, action) }
}

/**
 * Another name for clickAnimation, taking the same arguments in the same order.
 */
fun buttonPress(view: View, context: Context, action: () -> Unit) = clickAnimation(view, context, action)

private fun buttonPressAnimation(view: View, context: Context, action: () -> Unit) {
    // A new Animation is loaded on each tap, so each one carries its own listener that calls
    // action.
    val animation = AnimationUtils.loadAnimation(context, R.anim.button_click)
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationRepeat(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) = action()
    })
    view.startAnimation(animation)
}

// ------------------------------------------------------------------------ JSON and text

fun JSONObject.arguments(values: Map<String, Any?>): JSONObject {
    // Puts each pair into this object, overwriting any key already present, and returns the same
    // object for chaining. As with JSONObject.put, a null value removes the key.
    values.forEach { (key, value) -> put(key, value) }
    return this
}

/**
 * has is true even for a key holding JSON null, so such a key returns JSONObject.NULL, not the
 * default.
 */
fun JSONObject.defaultIfNotFound(key: String, default: Any): Any = if (has(key)) get(key) else default

/**
 * Throws JSONException when the key is missing or its value is not an array. Numbers among the
 * elements come back as their text.
 */
fun JSONObject.getStringArray(key: String): Array<String> {
    val array = getJSONArray(key)
    return Array(array.length()) { array.getString(it) }
}

/**
 * Each element goes through getInt, which also accepts numeric strings and truncates doubles. Any
 * other element throws JSONException.
 */
fun JSONArray.intArray(): Array<Int> = Array(length()) { getInt(it) }

/**
 * A formatter is made on each call, so one instance is never shared between threads. The output is
 * day, month and four-digit year in the default time zone.
 */
fun Date.getDisplayStringWithSlash(): String = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(this)

/**
 * Integer division drops the sub-second part, and minutes never roll over into hours. For example,
 * 125400 ms is 125 s and prints 02:05, while 3723000 ms prints 62:03.
 */
fun milliSecondsToMinutesAndSeconds(milliseconds: Int): String {
    val seconds = milliseconds / 1000
    return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60)
}

// ------------------------------------------------------------------------ HTTP

/**
 * Runs the request on a worker thread and hands (success, HTTP status, the body as a JSON object
 * or array) to the main thread. success is false when the request could not be made.
 */
private fun httpJSON(activity: Activity, url: String, body: JSONObject?, callback: (Boolean, Int, JSONObject?, JSONArray?) -> Unit) {
    // Each call starts a new thread, so concurrent requests run in parallel, and their callbacks
    // arrive in whatever order the requests finish.
    thread {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Each 15000 ms limit applies separately, one to connecting and one to each wait for
            // data while reading.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // A body makes the request a POST with a JSON payload; without one the connection
            // keeps its default GET. toByteArray encodes in UTF-8, which matches the charset named
            // in the header.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // responseCode sends the request and waits for the status line. A 4xx or 5xx status
            // does not throw here; it is passed to the callback.
            val status = connection.responseCode
            // At 400 and above the body comes from the error stream, which can be null; a null
            // stream gives an empty body.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            connection.disconnect()
            // nextValue delivers a top-level object or array in the matching callback parameter.
            // An empty body, any other JSON value or unparsable text leaves both parameters null
            // while success stays true.
            val value = try { JSONTokener(text).nextValue() } catch (e: Exception) { null }
            // The callback is posted to the main thread even if the activity has finished since,
            // so callers check their own state before touching views.
            activity.runOnUiThread { callback(true, status, value as? JSONObject, value as? JSONArray) }
        } catch (e: Exception) {
            // Any exception, such as a malformed URL, a refused connection or a timeout, is only
            // logged and reported as (false, 0, null, null).
            log("$url: $e")
            activity.runOnUiThread { callback(false, 0, null, null) }
        }
    }
}

fun httpGetJSON(activity: Activity, url: String, callback: (Boolean, Int, JSONObject?, JSONArray?) -> Unit) =
    httpJSON(activity, url, null, callback)

@JvmName("httpGetJSONOn")
fun Activity.httpGetJSON(url: String, callback: (Boolean, Int, JSONObject?, JSONArray?) -> Unit) =
    httpGetJSON(this, url, callback)

/**
 * Always a POST, because json is non-null here.
 */
fun httpPostJSON(activity: Activity, url: String, json: JSONObject, callback: (Boolean, Int, JSONObject?, JSONArray?) -> Unit) =
    httpJSON(activity, url, json, callback)

// ------------------------------------------------------------------------ downloads and shelves

/**
 * Downloads the zip into filesDir/<folder>/ with its progress in a dialog, then runs success, or
 * says that it failed and runs failure.
 */
fun downloadZipFile(
    activity: Activity, fileName: String, folder: String, expectedSize: Int, title: String, message: String,
    deleteZip: Boolean, url: String, success: () -> Unit, failure: () -> Unit
) {
    // The dialog is shown before its texts and its zero progress are set. The downloader's
    // progress values are then passed straight to setProgress.
    val dialog = ProgressBarDialog(activity)
    dialog.show()
    dialog.setDialog(title, message)
    dialog.setProgress(0)
    ZipFileDownloader(activity, fileName, folder, expectedSize, object : ZipFileDownloaderListener {
        override fun downloadProgress(progress: Int) = dialog.setProgress(progress)

        // The dialog is dismissed before the callback in both outcomes, so the callback can open
        // its own UI without this dialog on top.
        override fun downloadCompleted() {
            dialog.dismiss()
            success()
        }

        override fun downloadFailed() {
            dialog.dismiss()
            // The failure toast comes from this helper, so failure itself need not tell the user
            // again.
            Toast.makeText(activity, "Download failed", Toast.LENGTH_LONG).show()
            failure()
        }
    }, deleteZip).execute(url)
}

/** The audio book's zip is the book's own zip, fetched again for its newest audio meta. */
fun downloadUpdatedAudioZipFile(
    activity: Activity, fileName: String, folder: String, expectedSize: Int, title: String, message: String,
    url: String, success: () -> Unit, failure: () -> Unit
) = downloadZipFile(activity, fileName, folder, expectedSize, title, message, true, url, success, failure)

/** Puts a downloaded book on the reader's shelf. */
fun updateShelf(app: ReaderApplication, book: BookData) = app.addToShelf(book.id)

/** Marks a downloaded book as ready for the player. */
fun updateAudioShelf(app: ReaderApplication, book: BookData) = app.addToAudioShelf(book.id)

/**
 * Reads and parses the meta file on every call. A missing or unreadable file gives null meta, and
 * so an empty name.
 */
fun getCurrentPlayingAudioBookName(app: ReaderApplication, bookId: Int): String =
    app.loadAudioBookMeta(bookId)?.title ?: ""
