/*
 * Runs as a foreground service that streams one chapter at a time through a new MediaPlayer,
 * reacting to action strings that arrive in start intents from the player screen and from the
 * notification's PendingIntents. Playback state and the ids and names of the playing chapter live
 * in shared top-level variables, so the screen and the chapter list can read them. playChapter
 * releases the old player, records the new chapter and prepares asynchronously, and playback
 * begins only once onPrepared sets prepared. While playing, a one-second ticker on the main looper
 * saves the position, updates the bound screen and counts the sleep timer. Every state change
 * rebuilds the foreground notification.
 */
package com.sylanix.apps.tamil.Siddha.history.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.sylanix.apps.tamil.Siddha.history.AudioBookMediaPlayerActivity
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.ReaderApplication
import com.sylanix.apps.tamil.Siddha.history.audioBookMediaPlayerEndTimer
import com.sylanix.apps.tamil.Siddha.history.audioBookMediaPlayerState
import com.sylanix.apps.tamil.Siddha.history.audioBookMediaPlayerTotalPlayedTime
import com.sylanix.apps.tamil.Siddha.history.currentPlayingAudioBookChapterName
import com.sylanix.apps.tamil.Siddha.history.currentPlayingAudioBookSectionName
import com.sylanix.apps.tamil.Siddha.history.currentPlayingBookId
import com.sylanix.apps.tamil.Siddha.history.currentPlayingChapterId
import com.sylanix.apps.tamil.Siddha.history.currentPlayingSectionId
import com.sylanix.apps.tamil.Siddha.history.data.ChapterData
import com.sylanix.apps.tamil.Siddha.history.data.SectionMeta
import com.sylanix.apps.tamil.Siddha.history.delegates.AudioBookMediaPlayerDelegate
import com.sylanix.apps.tamil.Siddha.history.isAudioBookMediaPlayerTimerActive
import com.sylanix.apps.tamil.Siddha.history.log

/**
 * Plays an audio book's chapters from the audio CDN, driven by the "MediaPlayerActionKeyValue"
 * commands of the player screen and of its notification, and reports to the bound screen.
 */
class AudioBookMediaPlayerService : Service() {

    /**
     * onBind returns this binder, so a bound screen can reach this instance directly and register
     * its callback.
     */
    inner class MyBinder : Binder() {
        fun getServices(): AudioBookMediaPlayerService = this@AudioBookMediaPlayerService
    }

    private val binder = MyBinder()
    private val app get() = application as ReaderApplication
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This is null when no screen is bound. Every report goes through ?., so playback carries on
     * without a screen.
     */
    private var callback: AudioBookMediaPlayerDelegate? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * This is true only between onPrepared and release. It guards position, duration, pause, seek
     * and speed against a player that is not yet prepared.
     */
    private var prepared = false

    /** The playing book's title, its sections, and its chapters with audio in reading order. */
    private var bookTitle = ""
    /**
     * audioChapters flattens every section in order and keeps only chapters with a positive
     * duration. Next and previous are steps through this list.
     */
    private var sections: List<SectionMeta> = listOf()
    private var audioChapters: List<ChapterData> = listOf()

    /**
     * The ticker reposts itself every TICK ms while the state is PLAYING. It ends when the state
     * changes or the sleep timer runs out.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (audioBookMediaPlayerState != PLAYING) return
            callback?.updateOnGoingTime(currentMediaPlayerTime)
            app.setAudioBookLastTiming(currentPlayingBookId, currentPlayingSectionId, currentPlayingChapterId, currentMediaPlayerTime)
            if (isAudioBookMediaPlayerTimerActive) {
                // The sleep timer counts ticks of playing time, not media position. With an end of
                // 600000 it stops after 600 playing ticks.
                audioBookMediaPlayerTotalPlayedTime += TICK
                callback?.updateTimerStatus()
                // When the timer is reached, playback pauses and the ticker returns without
                // reposting.
                if (audioBookMediaPlayerTotalPlayedTime >= audioBookMediaPlayerEndTimer) {
                    isAudioBookMediaPlayerTimerActive = false
                    pause()
                    callback?.showToast("Sleep timer: playback stopped")
                    return
                }
            }
            handler.postDelayed(this, TICK.toLong())
        }
    }

    /**
     * This reads 0 while buffering or after release.
     */
    val currentMediaPlayerTime: Int
        get() = if (prepared) mediaPlayer?.currentPosition ?: 0 else 0

    val totalMediaPlayTimer: Int
        get() = if (prepared) mediaPlayer?.duration ?: 0 else 0

    fun setCallback(callback: AudioBookMediaPlayerDelegate?) {
        this.callback = callback
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Every command first puts the service in the foreground. A missing book id falls back to the
     * playing book, and missing section and chapter ids fall back to 1.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showNotification()
        val bookId = intent?.getIntExtra("BookId", currentPlayingBookId) ?: currentPlayingBookId
        val sectionId = intent?.getIntExtra("SectionId", 1) ?: 1
        val chapterId = intent?.getIntExtra("ChapterId", 1) ?: 1
        when (intent?.getStringExtra("MediaPlayerActionKeyValue")) {
            // Both actions start the given chapter at once, from MediaPlayerLastPlayedTiming or
            // else from 0.
            app.audioBookControlInitMediaData, app.audioBookControlPlayNewChapter ->
                playChapter(bookId, sectionId, chapterId, intent.getIntExtra("MediaPlayerLastPlayedTiming", 0), true)
            // A tap while BUFFERING matches no branch and is ignored. NOT_STARTED with a known
            // book restarts the current chapter from 0.
            app.audioBookControlPlayPause -> when (audioBookMediaPlayerState) {
                PLAYING -> pause()
                PAUSED -> resume()
                NOT_STARTED -> if (currentPlayingBookId != 0) {
                    playChapter(currentPlayingBookId, currentPlayingSectionId, currentPlayingChapterId, 0, true)
                }
            }
            app.audioBookControlStop -> stop()
            app.audioBookControlSeeking -> seekTo(intent.getIntExtra("SeekToPosition", 0))
            app.audioBookControlPlaybackSpeed -> {
                // The speed toggles between 1 and 2. Any value other than 1, such as 1.5, becomes
                // 1.
                app.audioBookMediaPlayerPlaybackSpeed = if (app.audioBookMediaPlayerPlaybackSpeed == 1f) 2f else 1f
                applySpeed()
                callback?.updatePlaybackSpeedButton()
            }
            // The target is clamped by seekTo: going back 30 s from 10 s asks for -20000 and lands
            // on 0.
            app.audioBookControl30SBackWard -> seekTo(currentMediaPlayerTime - 30000)
            app.audioBookControl30SForward -> seekTo(currentMediaPlayerTime + 30000)
            app.audioBookControlPlayNext -> playNeighbour(1)
            app.audioBookControlPlayPrevious -> playNeighbour(-1)
        }
        // After being killed, the service is not recreated to replay an intent.
        return START_NOT_STICKY
    }

    private fun playChapter(bookId: Int, sectionId: Int, chapterId: Int, startAt: Int, autoPlay: Boolean) {
        // Book metadata is reloaded only when the book changes or no chapter list is loaded yet.
        if (bookId != currentPlayingBookId || audioChapters.isEmpty()) {
            val meta = app.loadAudioBookMeta(bookId)
            bookTitle = meta?.title ?: ""
            sections = meta?.sections ?: listOf()
            audioChapters = sections.flatMap { it.audioChapters }.filter { it.chapterDuration > 0 }
        }
        val chapter = audioChapters.firstOrNull { it.sectionId == sectionId && it.chapterId == chapterId }
        // An unknown or silent chapter leaves the current playback untouched.
        if (chapter == null) {
            callback?.showToast("No audio for this chapter")
            return
        }
        // The old player is released before the shared ids change, so its listeners and the ticker
        // stop first.
        release()
        currentPlayingBookId = bookId
        currentPlayingSectionId = sectionId
        currentPlayingChapterId = chapterId
        currentPlayingAudioBookChapterName = chapter.chapterName
        currentPlayingAudioBookSectionName = sections.firstOrNull { it.id == sectionId }?.title ?: ""
        app.lastPlayedAudioBookId = bookId
        // The start position is saved at once, before the audio has loaded.
        app.setAudioBookLastTiming(bookId, sectionId, chapterId, startAt)
        // The state stays BUFFERING until onPrepared runs.
        setState(BUFFERING)
        callback?.updateRecyclerViewAdapter()
        val player = MediaPlayer()
        mediaPlayer = player
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build()
            )
            // Book 12, section 3, chapter 5 reads from AUDIO_CDN/12/audio/3_5.wav.
            player.setDataSource("$AUDIO_CDN/$bookId/audio/${sectionId}_$chapterId.wav")
            player.setOnPreparedListener {
                // prepared must be set before seeking or resuming, since resume checks it.
                prepared = true
                if (startAt > 0) it.seekTo(startAt)
                callback?.updateTotalTime()
                // Without autoPlay the chapter waits, paused. The bound screen shows an ad, or
                // else isAdsbreak is set for later, and resume clears that flag.
                if (autoPlay) resume() else {
                    setState(PAUSED)
                    val screen = callback
                    if (screen != null) screen.showAdAfterChapter() else app.isAdsbreak = true
                }
            }
            // The buffered amount is reported in ms: a 200000 ms chapter at 40% gives 80000.
            player.setOnBufferingUpdateListener { mp, percent ->
                callback?.updateBufferingStatus(if (prepared) mp.duration * percent / 100 else 0)
            }
            player.setOnCompletionListener { chapterEnded() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener { _, what, extra ->
                log("audio error $what $extra")
                release()
                setState(NOT_STARTED)
                callback?.showToast("The audio could not be played")
                true
            }
            // prepareAsync returns at once; the listeners above run later on this player.
            player.prepareAsync()
        } catch (e: Exception) {
            // Failures in setup or setDataSource end in NOT_STARTED with no player.
            log("audio of $bookId $sectionId-$chapterId: $e")
            release()
            setState(NOT_STARTED)
            callback?.showToast("The audio could not be played")
        }
    }

    /**
     * Goes on with the next chapter. A user who is not rewarded gets an ad break first: the next
     * chapter waits, paused, for the ad that the screen shows when one is bound, or else the next
     * play tap on the screen shows.
     */
    private fun chapterEnded() {
        val next = neighbour(1)
        if (next == null) {
            stop()
            callback?.showToast("End of the book")
            return
        }
        // The next chapter plays straight away only for a rewarded user.
        playChapter(currentPlayingBookId, next.sectionId, next.chapterId, 0, app.isUserRewarded)
    }

    private fun neighbour(step: Int): ChapterData? {
        // If the current chapter is not found, the index is -1. A step of 1 then yields the first
        // chapter, and a step of -1 yields null.
        val index = audioChapters.indexOfFirst { it.sectionId == currentPlayingSectionId && it.chapterId == currentPlayingChapterId }
        return audioChapters.getOrNull(index + step)
    }

    private fun playNeighbour(step: Int) {
        val chapter = neighbour(step)
        if (chapter == null) {
            callback?.showToast(if (step > 0) "This is the last chapter" else "This is the first chapter")
            return
        }
        playChapter(currentPlayingBookId, chapter.sectionId, chapter.chapterId, 0, true)
    }

    private fun resume() {
        // Without a prepared player, for example during buffering, resume does nothing.
        val player = mediaPlayer ?: return
        if (!prepared) return
        player.start()
        app.isAdsbreak = false
        // The speed is applied after start because applySpeed acts only while playing. A speed
        // chosen while paused therefore takes effect on the next resume.
        applySpeed()
        setState(PLAYING)
        // Removing the ticker before posting keeps a single tick chain running.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    private fun pause() {
        if (prepared) mediaPlayer?.pause()
        app.setAudioBookLastTiming(currentPlayingBookId, currentPlayingSectionId, currentPlayingChapterId, currentMediaPlayerTime)
        handler.removeCallbacks(ticker)
        setState(PAUSED)
    }

    private fun stop() {
        // The position is saved only when prepared, so stopping while buffering keeps the start
        // position saved by playChapter.
        if (prepared) {
            app.setAudioBookLastTiming(currentPlayingBookId, currentPlayingSectionId, currentPlayingChapterId, currentMediaPlayerTime)
        }
        release()
        setState(NOT_STARTED)
        // Removes the notification along with the foreground status.
        stopForeground(true)
    }

    private fun seekTo(position: Int) {
        if (!prepared) return
        val player = mediaPlayer ?: return
        // The target is clamped to [0, duration].
        val target = position.coerceIn(0, player.duration)
        player.seekTo(target)
        callback?.updateOnGoingTime(target)
    }

    private fun applySpeed() {
        val player = mediaPlayer ?: return
        // PlaybackParams needs API 23.
        if (prepared && player.isPlaying && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            player.playbackParams = PlaybackParams().setSpeed(app.audioBookMediaPlayerPlaybackSpeed)
        }
    }

    private fun release() {
        // prepared is cleared before release, so the time getters read 0 from then on.
        handler.removeCallbacks(ticker)
        prepared = false
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Each state change refreshes the screen's play button and the notification.
     */
    private fun setState(state: String) {
        audioBookMediaPlayerState = state
        callback?.updatePlayButton()
        showNotification()
    }

    /** The foreground notification: the chapter playing, its controls, and a tap back to the player. */
    private fun showNotification() {
        // Creating a channel that already exists changes nothing, so this is safe to repeat on
        // every call.
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Tapping the notification opens the player screen for the playing book, marked as coming
        // from the notification.
        val open = Intent(this, AudioBookMediaPlayerActivity::class.java)
            .putExtra("MediaPlayerIntentFrom", app.audioBookIntentFromNotification)
            .putExtra("BookId", currentPlayingBookId)
        // The Play or Pause label reflects the state at the moment the notification is built,
        // which is why setState rebuilds it.
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(bookTitle)
            .setContentText("$currentPlayingAudioBookSectionName - $currentPlayingAudioBookChapterName")
            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
            .setOnlyAlertOnce(true)
            .addAction(0, "Previous", control(1, app.audioBookControlPlayPrevious))
            .addAction(0, if (audioBookMediaPlayerState == PLAYING) "Pause" else "Play", control(2, app.audioBookControlPlayPause))
            .addAction(0, "Next", control(3, app.audioBookControlPlayNext))
            .build()
        // Reusing the same id replaces the notification already shown.
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Each control has its own request code. PendingIntents that differ only in extras count as
     * equal, so a shared code with FLAG_UPDATE_CURRENT would make all three buttons send the same
     * action.
     */
    private fun control(requestCode: Int, action: String): PendingIntent = PendingIntent.getService(
        this, requestCode, Intent(this, AudioBookMediaPlayerService::class.java).putExtra("MediaPlayerActionKeyValue", action),
        PendingIntent.FLAG_UPDATE_CURRENT
    )

    override fun onDestroy() {
        release()
        // The shared state is reset so the screen does not show a stale playing state.
        audioBookMediaPlayerState = NOT_STARTED
        super.onDestroy()
    }

    private companion object {
        const val AUDIO_CDN = "https://audio.cdn.example/audio-book/tamil"
        const val CHANNEL = "audio_book_player"
        const val NOTIFICATION_ID = 7
        const val TICK = 1000
        /**
         * These strings are what is stored in the shared audioBookMediaPlayerState.
         */
        const val NOT_STARTED = "mediaPlayerNotStarted"
        const val BUFFERING = "mediaPlayerBuffering"
        const val PLAYING = "mediaPlayerPlaying"
        const val PAUSED = "mediaPlayerPaused"
    }
}
