/*
 * Keeps a foreground service running with an ongoing notification while a session is connected,
 * and handles that notification's Disconnect button. Callers use start and stop in the companion.
 * Each start sends an intent to onStartCommand, which rebuilds the notification from
 * Session.connectedTo and puts the service in the foreground under id 1. The Disconnect button
 * sends an intent with ACTION_DISCONNECT back to this same service, which then calls
 * Session.disconnect instead of posting anything.
 */
package net.dallenor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that runs while a session is connected. Its ongoing
 * notification names the server and offers a "Disconnect" action that works
 * without opening the app.
 */
class ConnectionService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent skips the safe-call match and is treated as an ordinary start.
        if (intent?.action == ACTION_DISCONNECT) {
            Session.disconnect()
            // START_NOT_STICKY tells the system not to recreate the service if it kills it.
            return START_NOT_STICKY
        }

        // With no host known, the title reads "Connected to the server".
        val host = Session.connectedTo ?: "the server"
        val note = build(this, host)
        // From API 34, startForeground needs a foreground service type, so the special-use type is
        // passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The fixed id 1 means repeated starts replace the same notification rather than
            // adding new ones.
            startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, note)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * This action string is how onStartCommand tells the notification's button apart from a
         * plain start.
         */
        const val ACTION_DISCONNECT = "net.dallenor.app.DISCONNECT"

        fun start(context: Context) {
            val intent = Intent(context, ConnectionService::class.java)
            // A failure to start the service is ignored.
            runCatching { context.startForegroundService(intent) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ConnectionService::class.java))
        }

        /**
         * Creating a channel whose id already exists does not make a second one, so calling this
         * on every start is harmless.
         */
        fun build(context: Context, host: String): Notification {
            val manager = context.getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                "connection",
                "Connection",
                NotificationManager.IMPORTANCE_LOW, // no sound, no heads-up
            )
            channel.description = "Shown while DalleNor is connected to a server."
            manager.createNotificationChannel(channel)

            // FLAG_ACTIVITY_SINGLE_TOP reuses MainActivity when it is already on top, so its
            // onNewIntent runs instead of a new copy starting.
            val open = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE,
            )
            val disconnect = PendingIntent.getService(
                context,
                1,
                Intent(context, ConnectionService::class.java).setAction(ACTION_DISCONNECT),
                PendingIntent.FLAG_IMMUTABLE,
            )

            // The channel id must match the one created above, or the notification has no channel.
            return Notification.Builder(context, "connection")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("Connected to $host")
                .setContentText("Open DalleNor to read and type.")
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(Notification.Action.Builder(null, "Disconnect", disconnect).build())
                .build()
        }
    }
}
