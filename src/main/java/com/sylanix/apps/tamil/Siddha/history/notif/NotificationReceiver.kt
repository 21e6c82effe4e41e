/*
 * On each broadcast it looks up the last book read and, when that book's meta loads, puts its
 * title on the notification. It posts one notification whose tap starts LaunchActivity. The
 * "last_read" extra is added only when that title was found; otherwise the generic title is used
 * and no extra is added.
 */
package com.sylanix.apps.tamil.Siddha.history.notif

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.sylanix.apps.tamil.Siddha.history.LaunchActivity
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.ReaderApplication

/**
 * The hourly reminder that LaunchActivity schedules: it brings the reader back to the book last
 * read, through the launch screen's "last_read" shortcut extra, or to the store when no book has
 * been read yet.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val app = context.applicationContext as ReaderApplication
        val prefs = context.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        // -1 means no book has been read yet, and then no meta is loaded.
        val bookId = prefs.getInt("LastReadBookId", -1)
        // A receiver's context is not an activity, so starting one from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        val open = Intent(context, LaunchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val bookTitle = if (bookId == -1) null else app.loadBookMeta(bookId)?.title
        if (bookTitle != null) open.putExtra("last_read", "true")

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from Android O on. Creating one with an id that already exists leaves it
        // in place, so repeating this on each reminder keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // FLAG_UPDATE_CURRENT with request code 0 makes the pending intent carry this reminder's
        // extras. The fixed NOTIFICATION_ID replaces the previous reminder instead of adding
        // another.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(bookTitle ?: context.getString(R.string.notification_title))
            .setContentText(context.getString(R.string.notification_text))
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    private companion object {
        const val CHANNEL = "reading_reminder"
        const val NOTIFICATION_ID = 11
    }
}
