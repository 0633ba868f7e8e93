package com.talveno.internal.transports.foregroundservice

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Base foreground service; subclasses supply the notification channel and the notification
 * shown while the service runs in the foreground.
 */
abstract class InternalDittoForegroundService : Service() {

    // Region: Fields

    companion object {
        // Custom action for starting the foreground service
        internal const val ACTION_START = "START"

        // Custom action for stopping the foreground service
        internal const val ACTION_STOP = "STOP"

        // Send

        /**
         * Sends a start action to the service. The service may not start if the application does not have foreground privileges.
         */
        @Throws(SecurityException::class, ForegroundServiceStartNotAllowedException::class)
        fun sendActionStart(applicationContext: Context, serviceClass: Class<out InternalDittoForegroundService>) {
            sendAction(applicationContext, ACTION_START, serviceClass, internalLogger)
        }

        /**
         * Sends a stop action to the service. The service may not be stopped if the application does not have foreground privileges.
         */
        @Throws(SecurityException::class, ForegroundServiceStartNotAllowedException::class)
        fun sendActionStop(applicationContext: Context, serviceClass: Class<out InternalDittoForegroundService>) {
            sendAction(applicationContext, ACTION_STOP, serviceClass, internalLogger)
        }

        @Throws(SecurityException::class, ForegroundServiceStartNotAllowedException::class)
        fun <T: Service> sendAction(
            applicationContext: Context,
            action: String,
            serviceClass: Class<out T>,
            logger: ForegroundServiceLogger,
        ) {
            val intent = Intent(applicationContext, serviceClass)
            intent.action = action

            try {
                // From API 26 a background start needs startForegroundService, and the service
                // must then call startForeground promptly. onStartCommand does that for every
                // action, including stop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) applicationContext.startForegroundService(intent)
                else applicationContext.startService(intent)
            } catch (e: Exception) {
                // ForegroundServiceStartNotAllowedException exists only from API 31. The version
                // check short-circuits before the type check, so older runtimes never evaluate it.
                // Here the exception is logged and not rethrown, so the caller is not told.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e is ForegroundServiceStartNotAllowedException) {
                    // App not in a valid state to start foreground service
                    // (e.g started from bg)
                    logger.log(
                        level = ForegroundServiceLogger.LogLevel.ERROR,
                        tag = "InternalDittoForegroundService",
                        message = "Cannot start a foreground service while the application is running in the background"
                    )
                } else {
                    // Otherwise, allow clients to decide how to handle the exception
                    throw(e)
                }
            }
        }

        // Notification channel

        fun createNotificationChannel(service: Service, channelId: String, channelName: String, channelImportance: Int) {
            // Notification channels exist only from API 26; on older versions the channel ID is
            // ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val chan = NotificationChannel(channelId, channelName, channelImportance)
                val manager = service.getSystemService(NotificationManager::class.java)!!
                manager.createNotificationChannel(chan)
            }
        }

        // Notification

        fun startForegroundWithNotification(service: Service, channelId: String, notificationId: Int, smallIconResId: Int, title: String, text: String, logger: ForegroundServiceLogger) {
            val notification = NotificationCompat.Builder(service, channelId)
                .setSmallIcon(smallIconResId)
                .setContentTitle(title)
                .setContentText(text)
                .build()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = service.getSystemService(NotificationManager::class.java)!!
                val foregroundNotificationChannel = notificationManager.getNotificationChannel(channelId)
                // IMPORTANCE_NONE means the user blocked the channel. The service still goes
                // foreground; only the notification is hidden. A channel that was never created
                // gives null and is not logged.
                if (foregroundNotificationChannel?.importance == NotificationManager.IMPORTANCE_NONE) {
                    logger.log(
                        level = ForegroundServiceLogger.LogLevel.INFO,
                        tag = "InternalDittoForegroundService",
                        message = "Notifications have been disabled for the channel: ${foregroundNotificationChannel.id}" +
                            "; the foreground service notification will not be displayed"
                    )
                }
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    // From API 29 the type passed must be one declared for this service in the
                    // manifest, or startForeground throws.
                    service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
                else
                    service.startForeground(notificationId, notification)
            } catch (e: Exception) {
                // The version check has the same purpose as in sendAction. On that path the
                // service is not in the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e is ForegroundServiceStartNotAllowedException) {
                    // App not in a valid state to start foreground service
                    // (e.g started from bg)
                    logger.log(
                        level = ForegroundServiceLogger.LogLevel.ERROR,
                        tag = "InternalDittoForegroundService",
                        message = "Cannot start a foreground service while the application is running in the background"
                    )
                } else {
                    // Otherwise, allow clients to decide how to handle the exception
                    throw(e)
                }
            }
        }

        fun stopForegroundService(service: Service) {
            // STOP_FOREGROUND_REMOVE is available from API 24 and also removes the notification.
            // Older versions stop the service instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            else {
                service.stopSelf()
            }
        }
    }
    // Endregion

    // Region: Helpers

    data class NotificationConfiguration(val id: Int, val smallIconResId: Int, val title: String, val text: String)
    data class ChannelConfiguration(val id: String, val name: String, val importance: Int)

    // Endregion

    // Region: Lifecycle

    /**
     * The foreground-service notification configuration: ID, small icon, title, text.
     */
    abstract val notificationConfiguration: NotificationConfiguration

    /**
     * The notification-channel configuration: ID, name, importance.
     */
    abstract val channelConfiguration: ChannelConfiguration

    /**
     * The channel is created here, before any onStartCommand, because the foreground notification
     * needs it to exist.
     */
    override fun onCreate() {
        super.onCreate()

        val channelConfig = channelConfiguration

        createNotificationChannel(
            this,
            channelConfig.id,
            channelConfig.name,
            channelConfig.importance
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationConfig = notificationConfiguration
        val channelConfig = channelConfiguration

        // This runs even for ACTION_STOP, because a service started through startForegroundService
        // must enter the foreground before it may stop.
        startForegroundWithNotification(
            this,
            channelConfig.id,
            notificationConfig.id,
            notificationConfig.smallIconResId,
            notificationConfig.title,
            notificationConfig.text,
            internalLogger
        )

        // On ACTION_STOP, leave the foreground state and stop the service.
        if (intent != null && intent.action == ACTION_STOP) {
            stopForegroundService(this)
            // stopForegroundService only leaves the foreground on API 24 and later, so the service
            // is stopped here as well.
            stopSelf()
        }

        // The default result asks the system to restart the service, and a restart may deliver a
        // null intent. That path starts the foreground without stopping.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The service is start-only and cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    // Endregion
}
