/*
 * Tracks whether the native core considers this instance authenticated, and relays login, logout
 * and expiry events between Kotlin and the core. Status lives in a MutableStateFlow. It is seeded
 * quietly at construction, then kept current in two ways: explicit update calls after login and
 * logout, and a core status handler registered in init. A native login provider is installed while
 * a callback or expiration handler is set, and removed when both are cleared or on close. Expiry
 * reports go through authenticationExpiring to both the callback and the suspend expiration
 * handler.
 */
package com.talveno.internal

import com.talveno.dittoffi.BoxDynFnMut1_void_dittoffi_authentication_status_ptr
import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.dittoffi_auth_client_login_with_token_v2
import com.talveno.dittoffi.dittoffi_authentication_status_free
import com.talveno.dittoffi.dittoffi_authentication_status_is_authenticated
import com.talveno.dittoffi.dittoffi_authentication_status_user_id
import com.talveno.dittoffi.dittoffi_ditto_set_authentication_status_handler
import com.talveno.dittoffi.ditto_auth_client_is_web_valid
import com.talveno.dittoffi.ditto_auth_client_logout
import com.talveno.dittoffi.ditto_auth_client_user_id
import com.talveno.dittoffi.ditto_auth_set_login_provider
import com.talveno.internal.error.throwIfError
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.withHandle
import com.talveno.internal.util.tryWithHandle
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.useContents

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InternalDittoAuthenticator<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<InternalDitto<BaseError>>
) : InternalDittoResource.Node<BaseError>(initializer) {

    val ditto: InternalDitto<BaseError> = initializer.parent

    // Backing fields for the handlers
    private var _expirationHandler: (suspend (InternalDitto<BaseError>, Double) -> Unit)? = null
    private var _callback: InternalDittoAuthenticationCallback<BaseError>? = null

    /**
     * Starts as unauthenticated with no user ID, and is replaced by the init block's update when
     * the core reports something different.
     */
    private val mutableStatus = MutableStateFlow(InternalDittoAuthenticationStatus(false, null))
    /**
     * Non-null exactly when this class has installed a provider in the core, so
     * refreshLoginProviderIfNeeded and doClose can avoid installing or clearing twice.
     */
    internal var currentLoginProvider: LoginProvider? = null
        private set

    /**
     * The init block sits after the property initializers, so mutableStatus already exists when
     * update reads and writes it; notify is false because no callback can be set yet.
     */
    init {
        // Seed the initial status; suppress user callback at startup
        update(notify = false)

        // Now that mutableStatus is initialized, register core handler
        registerCoreStatusHandler()
    }

    companion object {
        private const val TAG = "InternalDittoAuthenticator"
    }

    // Public expirationHandler property that mirrors `callback` style and triggers lazy login provider refresh
    var expirationHandler: (suspend (InternalDitto<BaseError>, Double) -> Unit)?
        get() = _expirationHandler
        set(value) {
            // Assigning the same lambda instance again returns early and skips the native provider
            // refresh.
            if (_expirationHandler == value) return
            _expirationHandler = value
            refreshLoginProviderIfNeeded()
        }

    // Public callback property that triggers lazy login provider refresh on change
    var callback: InternalDittoAuthenticationCallback<BaseError>?
        get() = _callback
        set(value) {
            if (_callback == value) return
            _callback = value
            refreshLoginProviderIfNeeded()
        }

    // Sets both handlers, then refreshes the login provider once
    internal fun setHandlersAtomically(
        expirationHandler: (suspend (InternalDitto<BaseError>, Double) -> Unit)?,
        callback: InternalDittoAuthenticationCallback<BaseError>?
    ) {
        // Both fields are assigned before a single refresh, so the provider is never installed or
        // removed based on a half-updated pair.
        _expirationHandler = expirationHandler
        _callback = callback
        refreshLoginProviderIfNeeded()
    }

    val status: InternalDittoAuthenticationStatus get() = mutableStatus.value
    private fun setStatus(value: InternalDittoAuthenticationStatus) { mutableStatus.value = value }

    suspend fun login(token: String, provider: InternalDittoAuthenticationProvider): String? =
        login(token, provider.rawValue)

    /**
     * Login follows the update callback behavior: triggers authenticationStatusDidChange if status changed.
     */
    suspend fun login(token: String, provider: String): String? =
        dittoHandle.tryWithHandle { dittoPtr ->
            withContext(Dispatchers.IO) {
                // update runs before throwIfError, so the status flow reflects the core even when
                // the login returns an error.
                dittoffi_auth_client_login_with_token_v2(dittoPtr, token, provider).useContents {
                    update(notify = true)

                    throwIfError(error, errorFactory)

                    // Returns the core's success string, or null when there is none.
                    success?.consumeToKString()
                }
            }
        }

    /**
     * Logs out if the handle is active, stops sync, then runs the cleanup function.
     */
    fun logout(cleanupFn: ((InternalDitto<BaseError>) -> Unit)? = null) {
        // Try to log out via Rust if the handle is active; the result code is ignored
        dittoHandle.tryWithHandle {
            ditto_auth_client_logout(it)
        }

        // Sync is stopped whether or not the native logout ran.
        ditto.sync.stop()

        // Run provided cleanup if any
        cleanupFn?.invoke(ditto)

        // Update local status and notify the callback
        update(notify = true)
    }

    fun observeStatus(): StateFlow<InternalDittoAuthenticationStatus> = mutableStatus.asStateFlow()

    // --- Internal helpers ---
    internal fun authenticationExpiring(secondsRemaining: Long) {
        // For example, 0 or -5 seconds reports authenticationRequired, while 30 reports
        // authenticationExpiringSoon with 30.
        if (secondsRemaining <= 0L) {
            callback?.authenticationRequired(this)
        } else {
            callback?.authenticationExpiringSoon(this, secondsRemaining)
        }
        // Also notify via expirationHandler if set; errors from the handler are logged
        expirationHandler?.let { handler ->
            try {
                // runBlocking holds the calling thread until the suspend handler finishes. A throw
                // is logged rather than propagated, and the callback above has already run by
                // then.
                runBlocking(coroutineScope.coroutineContext) {
                    handler(ditto, secondsRemaining.toDouble())
                }
            } catch (t: Throwable) {
                InternalDittoLog.e(TAG, "Error in expirationHandler: " + t.message, t)
            }
        }
    }

    internal fun update(notify: Boolean) {
        dittoHandle.tryWithHandle {
            // The core returns an integer flag, and any non-zero value counts as valid.
            val isWebValid = ditto_auth_client_is_web_valid(it) != 0
            val ffiUserId = ditto_auth_client_user_id(it)
            // A null native user ID stays null instead of becoming a string.
            val userId = ffiUserId?.let { it.consumeToKString() }

            val status = InternalDittoAuthenticationStatus(isWebValid, userId)
            authenticationStatusUpdated(
                newStatus = status,
                triggerCallback = notify
            )
        }
    }

    private fun authenticationStatusUpdated(newStatus: InternalDittoAuthenticationStatus, triggerCallback: Boolean) {
        val oldStatus = status
        // Both the flow write and the callback happen only when the status differs, so repeated
        // identical reports from the core or from update trigger nothing.
        if (oldStatus != newStatus) {
            setStatus(newStatus)
            if (triggerCallback) {
                callback?.authenticationStatusDidChange(this)
            }
        }
    }

    // Lazy installation/removal of login provider based on callback/expirationHandler presence
    private fun refreshLoginProviderIfNeeded() {
        tryWithDittoHandle { dittoPtr ->
            val needProvider = (callback != null) || (expirationHandler != null)
            val haveProvider = (currentLoginProvider != null)
            if (needProvider && !haveProvider) {
                val lp = LoginProvider(this@InternalDittoAuthenticator)
                ditto_auth_set_login_provider(dittoPtr, lp.cLoginProvider)
                currentLoginProvider = lp
            } else if (!needProvider && haveProvider) {
                ditto_auth_set_login_provider(dittoPtr, null)
                currentLoginProvider = null
            }
        }
    }

    // Keeps the local status in sync with changes reported by the core
    private fun registerCoreStatusHandler() {
        // The native status is read fully before it is freed, and the result is applied with the
        // callback enabled, so core-driven changes always notify.
        val binder = RustBridge.invoke(bridgeAuthenticationStatusPointerToUnitCall_cptr) { ffiAuthenticationStatus ->
            val ffiStatus: InternalDittoAuthenticationStatus =
                InternalDittoAuthenticationStatus(
                    dittoffi_authentication_status_is_authenticated(ffiAuthenticationStatus),
                    dittoffi_authentication_status_user_id(ffiAuthenticationStatus)?.consumeToKString()
                )
            dittoffi_authentication_status_free(ffiAuthenticationStatus)
            authenticationStatusUpdated(ffiStatus, true)
        }

        dittoHandle.withHandle { ditto ->
            binder.performRustCall {
                // The context, function and free pointers come from the binder, letting the core
                // call back into the Kotlin lambda above and release it later.
                val rustCallback = BoxDynFnMut1_void_dittoffi_authentication_status_ptr.cValue(context, kotlinFunction, freeFunction)
                dittoffi_ditto_set_authentication_status_handler(ditto, rustCallback)
            }
        }
    }

    override fun doClose() {
        // The field is cleared even when the handle is no longer available, so a later close does
        // not try again.
        if (currentLoginProvider != null) {
            dittoHandle.tryWithHandle { ditto ->
                ditto_auth_set_login_provider(ditto, null)
            }
            currentLoginProvider = null
        }
    }
}
