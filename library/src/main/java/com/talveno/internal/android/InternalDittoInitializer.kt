/*
 * Stores the application context when androidx.startup calls create, with no other initializers
 * required first, so appContext can be read later; reading appContext before create has run throws
 * IllegalStateException.
 */
package com.talveno.internal.android

import android.content.Context
import androidx.startup.Initializer

/**
 * Used to provide the appContext property.
 */
internal class InternalDittoInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        _appContext = context.applicationContext
    }

    override fun dependencies() = emptyList<Class<out Initializer<*>>>()

    companion object {
        private var _appContext: Context? = null

        internal val appContext: Context
            get() = _appContext
                ?: throw IllegalStateException("You must initialize DittoInitializer before accessing Ditto APIs!")
    }
}
