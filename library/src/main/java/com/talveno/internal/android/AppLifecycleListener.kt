/*
 * Forwards Android lifecycle events to the parent ditto: onStart reports the app as foreground,
 * onStop reports it as background, and the other callbacks only log. The ditto comes from the
 * initializer's parent, the same initializer the Node base class receives.
 */
package com.talveno.internal.android

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.talveno.internal.InternalDitto
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.InternalDittoResource

internal class AppLifecycleListener<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<InternalDitto<BaseError>>,
) : InternalDittoResource.Node<BaseError>(initializer), DefaultLifecycleObserver {
    companion object {
        private const val TAG = "AppLifecycleListener"
    }
    /**
     * Taken from the initializer once, so every lifecycle callback reports to the same parent
     * instance.
     */
    private val ditto: InternalDitto<BaseError> = initializer.parent

    override fun onCreate(owner: LifecycleOwner) {
        InternalDittoLog.d(TAG, "onCreate event")
    }

    override fun onStart(owner: LifecycleOwner) {
        InternalDittoLog.i(TAG, "Application has been put to foreground")
        // The flag is true for foreground and false for background.
        ditto.updateAppBackgroundForeground(true)
    }

    override fun onStop(owner: LifecycleOwner) {
        InternalDittoLog.i(TAG, "Application has been put to background")
        ditto.updateAppBackgroundForeground(false)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        InternalDittoLog.d(TAG, "onDestroy event")
    }

    override fun onPause(owner: LifecycleOwner) {
        InternalDittoLog.d(TAG, "onPause event")
    }

    override fun onResume(owner: LifecycleOwner) {
        InternalDittoLog.d(TAG, "onResume event")
    }
}
