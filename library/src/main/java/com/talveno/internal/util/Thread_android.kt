/*
 * Tests whether the caller is the main looper's thread, or shares its thread group when that group
 * is named main.
 */
package com.talveno.internal.util

import android.os.Looper

internal val isMainThread: Boolean
    get() {
        val mainThread = Looper.getMainLooper().thread
        val currentThread = Thread.currentThread()
        return mainThread == currentThread ||
                mainThread.threadGroup == currentThread.threadGroup && currentThread.threadGroup?.name == "main"
    }
