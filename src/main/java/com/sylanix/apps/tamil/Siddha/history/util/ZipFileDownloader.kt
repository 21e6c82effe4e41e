/*
 * Downloads a zip on a background thread, streaming it to a file, then unpacks it. Every listener
 * call is posted to the UI thread: progress first, then exactly one of completed or failed.
 */
package com.sylanix.apps.tamil.Siddha.history.util

import android.app.Activity
import com.sylanix.apps.tamil.Siddha.history.log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

/**
 * Downloads a zip into filesDir/<file>, reporting the percent of expectedSize bytes received,
 * extracts it into filesDir/<folder>/ and, with deleteZip, removes the zip. Any error reports a
 * failure.
 */
class ZipFileDownloader(
    private val activity: Activity,
    private val file: String,
    private val folder: String,
    private val expectedSize: Int,
    private val listener: ZipFileDownloaderListener,
    private val deleteZip: Boolean
) {
    fun execute(url: String) {
        val zip = File(activity.filesDir, file)
        thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // Any status other than 200 takes the failure path.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${connection.responseCode}")
                var received = 0L
                var reported = -1
                connection.inputStream.use { input ->
                    zip.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            received += count
                            // With expectedSize 2000000 and 500000 bytes received, the percent is
                            // 25. It is capped at 100 if more arrives and stays 0 when
                            // expectedSize is not positive. Long arithmetic keeps received * 100
                            // from overflowing.
                            val percent = if (expectedSize > 0) minOf(100L, received * 100 / expectedSize).toInt() else 0
                            // Progress is posted only when the percent changes, so at most 101
                            // posts reach the UI.
                            if (percent != reported) {
                                reported = percent
                                activity.runOnUiThread { listener.downloadProgress(percent) }
                            }
                        }
                    }
                }
                connection.disconnect()
                // Extraction starts only after the use blocks have closed the zip file.
                extract(zip, File(activity.filesDir, folder))
                if (deleteZip) zip.delete()
                activity.runOnUiThread { listener.downloadCompleted() }
            } catch (e: Exception) {
                log("download of $url failed: $e")
                zip.delete()
                activity.runOnUiThread { listener.downloadFailed() }
            }
        }
    }

    private fun extract(zip: File, target: File) {
        // An empty file or a file that is not a zip yields no first entry and throws, which
        // reports failure.
        ZipInputStream(zip.inputStream()).use { input ->
            var entry = input.nextEntry ?: throw IllegalStateException("$file is no zip")
            while (true) {
                // Entry paths are recreated under the target folder. Parent folders are created
                // before each file is written.
                val out = File(target, entry.name)
                if (entry.isDirectory) out.mkdirs() else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { input.copyTo(it) }
                }
                entry = input.nextEntry ?: break
            }
        }
    }
}
