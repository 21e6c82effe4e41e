/*
 * Runs the store version check and download on a background thread and posts the result callback
 * to the main thread.
 */
package com.sylanix.apps.tamil.Siddha.history.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sylanix.apps.tamil.Siddha.history.LaunchActivity
import com.sylanix.apps.tamil.Siddha.history.log
import org.json.JSONObject
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

/**
 * The store update: the version file names the store's version; when it is newer than the one
 * stored, the store JSON beside it is saved as filesDir/store_tamil.json, the version is stored
 * and the launch screen is given the new store.
 */
object HTTPManager {
    private const val STORE_FILE = "store_tamil.json"

    fun getText(context: Context, url: String, callback: (Boolean, Int, String?) -> Unit) {
        val prefs = context.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val main = Handler(Looper.getMainLooper())
        thread {
            try {
                val version = URL(url).readText().trim()
                // A version that is not a number counts as 0 and is never newer. The store file
                // sits beside the version file: ".../v/version" gives ".../v/store_tamil.json".
                if ((version.toIntOrNull() ?: 0) > prefs.getInt("StoreVersion", 0)) {
                    val storeText = URL(url.substringBeforeLast('/') + "/" + STORE_FILE).readText()
                    // The text is parsed before it is written, so invalid JSON fails before the
                    // file or the stored version changes.
                    val store = JSONObject(storeText)
                    File(context.filesDir, STORE_FILE).writeText(storeText)
                    // The version is stored only after the file is written. newStoreFileFound runs
                    // on this background thread, and only when the context is a LaunchActivity.
                    prefs.edit().putInt("StoreVersion", version.toInt()).apply()
                    (context as? LaunchActivity)?.newStoreFileFound(store)
                }
                // Success is reported with the fetched version text whether or not the store was
                // updated.
                main.post { callback(true, 200, version) }
            } catch (e: Exception) {
                log("store update from $url: $e")
                main.post { callback(false, 0, null) }
            }
        }
    }
}
