/*
 * Keeps the app alive while music plays: PlayerManager starts it when playback starts and stops it
 * when playback stops. It goes foreground at once with a media-playback notification.
 */
package com.example.playback

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

/**
 * A started service with no binding; its only job is to be in the foreground with a notification
 * while playback runs.
 */
class MediaPlaybackService : Service() {
    /**
     * Creating a channel that already exists does not fail, so this can run on every start
     * command.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Low importance: the notification shows without sound.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Playback")
                .build()
        )
        // Ongoing, so the user cannot swipe it away while the service runs.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText("Playing")
            .setOngoing(true)
            .build()
        // The media-playback type must also be declared for this service in the manifest on newer
        // Android, or the call throws; ServiceCompat leaves out the type where the platform has no
        // such argument.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
        // If the system kills the process, the service is not restarted until it is started again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "playback"
        /**
         * A fixed id, so each start command replaces the one notification instead of adding
         * another.
         */
        private const val NOTIFICATION_ID = 1
    }
}
