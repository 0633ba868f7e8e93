/*
 * Lends the view acquired from a handle to use, then releases the handle even if use throws.
 */
package com.talveno.internal

internal inline fun <Handle, View, Result> withSharedCborView(
    handle: Handle,
    acquire: (Handle) -> View,
    release: (Handle) -> Unit,
    use: (View) -> Result,
): Result {
    val view = acquire(handle)
    try {
        return use(view)
    } finally {
        release(handle)
    }
}
