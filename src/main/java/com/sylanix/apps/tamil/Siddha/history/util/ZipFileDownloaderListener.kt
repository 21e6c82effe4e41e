/*
 * The callbacks that a ZipFileDownloader posts on the main thread: progress percents, then
 * completion or failure.
 */
package com.sylanix.apps.tamil.Siddha.history.util

/**
 * What a ZipFileDownloader reports, on the main thread.
 */
interface ZipFileDownloaderListener {
    fun downloadProgress(progress: Int)
    fun downloadCompleted()
    fun downloadFailed()
}
