/*
 * Android-specific behaviour attached as a child node of the InternalDitto resource, covering
 * logging, the app-lifecycle listener and a foreground service. beforeInit gives the native layer
 * the application context. init then installs the Android log decorator and registers the
 * lifecycle listener. onSyncStarted and onSyncStopped start and stop the foreground service, and
 * doClose stops the service and unregisters the listener.
 */
package com.talveno.internal.util

import android.os.Build
import android.os.Handler
import androidx.lifecycle.ProcessLifecycleOwner
import com.talveno.dittoffi.dittoffi
import com.talveno.internal.android.AppLifecycleListener
import com.talveno.internal.InternalDitto
import com.talveno.internal.InternalDittoConfig
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.android.DittoAndroidLogDecorator
import com.talveno.internal.android.InternalDittoInitializer
import com.talveno.internal.transports.foregroundservice.DittoForegroundServiceManager

internal class PlatformDependentDittoImplementation<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<InternalDitto<BaseError>>,
    private val config: InternalDittoConfig,
    private val platformDependencies: InternalDitto.PlatformDependencies
) : InternalDittoResource.Node<BaseError>(initializer) {
    /**
     * Created through the parent's createChild, not under this node, so it throws a fatal error if
     * the parent is already closed.
     */
    private val lifecycleListener = initializer.parent.createChild(::AppLifecycleListener)
    private val foregroundServiceManager = DittoForegroundServiceManager(InternalDittoInitializer.appContext)
    val deviceName: String
        get() = Build.MODEL

    // Manual init
    fun init() {
        InternalDittoLog.logDecorator = DittoAndroidLogDecorator
        // Registration is posted to the main looper because lifecycle observers must be added on
        // the main thread, so init returns before the listener is attached.
        Handler(InternalDittoInitializer.appContext.mainLooper).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleListener)
        }
    }

    fun onSyncStarted() {
        foregroundServiceManager.start()
    }

    fun onSyncStopped() {
        foregroundServiceManager.stop()
    }

    override fun doClose() {
        // Stop the service, then detach the listener from the process lifecycle on the main thread.
        foregroundServiceManager.stop()
        // Removal is posted like registration in init, so it runs on the main thread after doClose
        // returns.
        Handler(InternalDittoInitializer.appContext.mainLooper).post {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleListener)
        }
    }

    companion object {
        fun beforeInit(config: InternalDittoConfig,
                       platformDependencies: InternalDitto.PlatformDependencies
        ) {
            dittoffi.dittoffi_set_android_context(InternalDittoInitializer.appContext)
        }
    }
}
