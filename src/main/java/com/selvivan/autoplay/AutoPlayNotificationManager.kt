/*
 * Builds the ongoing autoplay notification, titled with the current station or a generic title.
 * Tapping it opens that station's map or details, or MainActivity when there is no station. A stop
 * action sends cancelAction to AutoPlayService. createNotificationAndChannel creates the
 * low-importance channel on Android 8 and later, so it must run before other notifications from
 * this class are posted to that channel.
 */
package com.selvivan.autoplay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.selvivan.MainActivity
import com.selvivan.R
import com.selvivan.tour.PointWithTour
import com.selvivan.tour.ui.details.TourPointDetailsActivity

class AutoPlayNotificationManager(private val context: Context) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun createNotificationAndChannel(): Notification {
        // Channels exist from API 26 on; creating an existing channel again with the same values
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(
                CHANNEL_ID, context.getString(R.string.autoplay_channel_name), NotificationManager.IMPORTANCE_LOW
            ))
        }
        return createDefaultNotification()
    }

    fun createDefaultNotification(): Notification =
        createNotification(context.getString(R.string.autoplay_looking_for_next_station), null)

    fun createNotification(text: String, station: PointWithTour?): Notification {
        val intent = station?.let { TourPointDetailsActivity.createIntentForMapOrDetails(context, it.tourWithPoints, it.point) }
            ?: Intent(context, MainActivity::class.java)
        val stopIntent = Intent(context, AutoPlayService::class.java)
            .putExtra(AutoPlayService.ActionParam, AutoPlayService.cancelAction)
        // Ongoing keeps the notification from being swiped away, and only the first post alerts,
        // so text updates stay silent.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_gps_fixed_dark_24dp)
            .setContentTitle(station?.point?.title ?: context.getString(R.string.autoplay_notification_title))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, intent, PENDING_INTENT_FLAGS))
            .addAction(0, context.getString(R.string.autoplay_stop),
                PendingIntent.getService(context, 1, stopIntent, PENDING_INTENT_FLAGS))
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "autoplay"
        /**
         * The content intent always uses request code 0, so FLAG_UPDATE_CURRENT swaps in the
         * latest station's extras. FLAG_IMMUTABLE is required from Android 12 on.
         */
        private const val PENDING_INTENT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
