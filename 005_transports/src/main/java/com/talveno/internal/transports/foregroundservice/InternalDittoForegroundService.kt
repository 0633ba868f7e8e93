/*
 * Runs an Android started service that, on a START intent, posts a notification and enters the
 * foreground, and on STOP leaves the foreground and stops itself. Callers use sendActionStart or
 * sendActionStop, which build an intent carrying the action and start the given subclass. The
 * system calls onCreate, which registers the notification channel, before onStartCommand
 * dispatches the action, so the channel exists before start builds the notification. Subclasses
 * supply the channel and notification settings through two abstract properties. The companion
 * helpers take the service and a logger as arguments, so they do not depend on this subclass's
 * state.
 */
package com.talveno.internal.transports.foregroundservice

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

abstract class InternalDittoForegroundService : Service() {
    data class ChannelConfiguration(val id: String, val name: String, val importance: Int)

    data class NotificationConfiguration(
        val id: Int,
        val smallIconResId: Int,
        val title: String,
        val text: String,
    )

    /**
     * Read in onCreate to register the channel and again in start, where its id is the channel the
     * notification is built against.
     */
    abstract val channelConfiguration: ChannelConfiguration

    /**
     * Its id goes to startForeground; the icon, title and text fill the notification built in
     * startForegroundWithNotification.
     */
    abstract val notificationConfiguration: NotificationConfiguration

    override fun onCreate() {
        super.onCreate()

        createNotificationChannel(
            this,
            channelId = channelConfiguration.id,
            channelName = channelConfiguration.name,
            channelImportance = channelConfiguration.importance,
        )
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A null intent, or any action other than START and STOP, falls through and does nothing;
        // the return value always comes from the base class.
        when (intent?.action) {
            ACTION_START -> start()
            ACTION_STOP -> stop()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Returning null makes the service start-only, so clients cannot bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun start() {
        startForegroundWithNotification(
            this,
            channelId = channelConfiguration.id,
            notificationId = notificationConfiguration.id,
            smallIconResId = notificationConfiguration.smallIconResId,
            title = notificationConfiguration.title,
            text = notificationConfiguration.text,
            logger = internalLogger,
        )
    }

    private fun stop() {
        stopForegroundService(this)
    }

    companion object {
        const val ACTION_START = "START"
        const val ACTION_STOP = "STOP"

        @Throws(SecurityException::class, ForegroundServiceStartNotAllowedException::class)
        fun sendActionStart(
            applicationContext: Context,
            serviceClass: Class<out InternalDittoForegroundService>,
        ) {
            sendAction(applicationContext, ACTION_START, serviceClass, internalLogger)
        }

        @Throws(SecurityException::class, ForegroundServiceStartNotAllowedException::class)
        fun sendActionStop(
            applicationContext: Context,
            serviceClass: Class<out InternalDittoForegroundService>,
        ) {
            sendAction(applicationContext, ACTION_STOP, serviceClass, internalLogger)
        }

        @Throws(SecurityException::class, ForegroundServiceStartNotAllowedException::class)
        fun <T : Service> sendAction(
            applicationContext: Context,
            action: String,
            serviceClass: Class<out T>,
            logger: ForegroundServiceLogger,
        ) {
            // Setting the action on an explicit intent is what onStartCommand switches on once the
            // service receives it.
            val intent =
                Intent(applicationContext, serviceClass).apply {
                    this.action = action
                }

            try {
                // From API 26 both actions go through startForegroundService, which expects the
                // started service to call startForeground soon; START reaches that call through
                // start().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    applicationContext.startForegroundService(intent)
                } else {
                    applicationContext.startService(intent)
                }
            } catch (e: Exception) {
                // ForegroundServiceStartNotAllowedException exists only from API 31, so the SDK
                // check runs before the type test. Only that refusal is logged and swallowed; any
                // other exception, such as a SecurityException, is rethrown to the caller.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    e is ForegroundServiceStartNotAllowedException
                ) {
                    logger.log(
                        ForegroundServiceLogger.LogLevel.ERROR,
                        TAG,
                        "Cannot start a foreground service while the application is running in the background",
                    )
                } else {
                    throw e
                }
            }
        }

        fun createNotificationChannel(
            service: Service,
            channelId: String,
            channelName: String,
            channelImportance: Int,
        ) {
            // Notification channels exist only from API 26; on older releases nothing is
            // registered and the builder ignores the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel =
                    NotificationChannel(channelId, channelName, channelImportance)

                val manager = service.getSystemService(NotificationManager::class.java)
                // Registering an id that already exists does not add a second channel, so running
                // this on each onCreate leaves one channel per id.
                manager.createNotificationChannel(channel)
            }
        }

        fun startForegroundWithNotification(
            service: Service,
            channelId: String,
            notificationId: Int,
            smallIconResId: Int,
            title: String,
            text: String,
            logger: ForegroundServiceLogger,
        ) {
            val notification =
                NotificationCompat
                    .Builder(service, channelId)
                    .setSmallIcon(smallIconResId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .build()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = service.getSystemService(NotificationManager::class.java)
                // A missing channel yields null and skips the check; a channel set to
                // IMPORTANCE_NONE is only logged, and startForeground still runs below.
                manager.getNotificationChannel(channelId)?.let { channel ->
                    if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
                        logger.log(
                            ForegroundServiceLogger.LogLevel.INFO,
                            TAG,
                            "Notifications have been disabled for the channel: ${channel.id}; the " +
                                "foreground service notification will not be displayed",
                        )
                    }
                }
            }

            try {
                // From API 29 the service enters the foreground with the connected-device type;
                // earlier releases use the overload that takes no type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    service.startForeground(
                        notificationId,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
                    )
                } else {
                    service.startForeground(notificationId, notification)
                }
            } catch (e: Exception) {
                // Handled as in sendAction: only the API 31 background-start refusal is logged and
                // swallowed, leaving the service outside the foreground, while every other
                // exception propagates.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    e is ForegroundServiceStartNotAllowedException
                ) {
                    logger.log(
                        ForegroundServiceLogger.LogLevel.ERROR,
                        TAG,
                        "Cannot start a foreground service while the application is running in the background",
                    )
                } else {
                    throw e
                }
            }
        }

        fun stopForegroundService(service: Service) {
            // On API 24+ this leaves the foreground, removes the notification and then stops the
            // service. Before that, the service stops itself entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                service.stopForeground(STOP_FOREGROUND_REMOVE)
                service.stopSelf()
            } else {
                service.stopSelf()
            }
        }
    }
}
