/*
 * Wraps a native engine pointer as the root of a resource tree and builds the engine's
 * sub-components as children through createChild. Each later call reaches native functions through
 * the handle helpers (withHandle, tryWithHandle, requireDittoHandle, tryWithDittoHandle), while
 * configs move across the boundary as CBOR bytes that the serialization helpers encode and decode.
 * Construction order matters: the platform implementation comes first, then the handle is wrapped,
 * the smaller components are made, platform init runs, and only then are store and sync created.
 * Closing the root releases the handle, which shuts the engine down and then frees it.
 */
package com.talveno.internal

import com.talveno.dittoffi.*
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.memScoped
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.error.fromFfi
import com.talveno.internal.serialization.decodeDittoConfigFromCBOR
import com.talveno.internal.serialization.decodeTransportConfigFromCBOR
import com.talveno.internal.serialization.encodeTransportConfigToCBOR
import com.talveno.internal.transports.InternalDittoTransportConfig
import com.talveno.internal.util.CPointerHolder
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.PlatformDependentDittoImplementation
import com.talveno.internal.util.createChild
import com.talveno.internal.util.tryWithHandle
import com.talveno.internal.util.withHandle
import com.talveno.kotlinx.cinterop.*
import kotlinx.coroutines.CoroutineScope

/**
 * The Ditto engine.
 *
 * This object *MUST* be properly closed to prevent memory leaks.
 */
class InternalDitto<BaseError : Throwable>(
    initialConfig: InternalDittoConfig,
    platformDependencies: PlatformDependencies,
    errorFactory: InternalDittoErrorFactory<BaseError>,
    coroutineScope: CoroutineScope,
    rawDittoHandle: CPointer<CDitto>,
) : InternalDittoResource.Root<BaseError>(errorFactory, coroutineScope) {
    /**
     * Supplied by the caller and passed unchanged to PlatformDependentDittoImplementation during
     * construction.
     */
    interface PlatformDependencies {
        /**
         * The default root persistence directory.
         */
        val defaultRootDirectory: String
    }

    /**
     * Assigned first in init; its deviceName seeds deviceName, and its init() must run before
     * store and sync are created.
     */
    private val platformImplementation: PlatformDependentDittoImplementation<BaseError>

    /**
     * Datastreams endpoint that exposes APIs to create datastream subscriptions
     */
    // this property is lazy so that it doesn't get created if datastreams are not used
    val datastreamsEndpoint: InternalDittoDataStreamsEndpoint<BaseError> by lazy {
        // Built on first access only; the lambda reads the preview datastreams object from the
        // constructor's rawDittoHandle, which the lazy block captures, rather than going through
        // dittoHandle.
        createChild {
            val previewDatastreamsInstance =
                dittoffi_get_preview_datastreams(rawDittoHandle)
            InternalDittoDataStreamsEndpoint(
                it,
                previewDatastreamsInstance,
            )
        }
    }

    /**
     * Holds "Unknown" only until init copies the platform implementation's device name into it.
     */
    var deviceName: String = "Unknown"

    // this property is lazy so that it doesn't get created if presence is not used
    val presence: InternalDittoPresence<BaseError> by lazy {
        createChild {
            InternalDittoPresence<BaseError>(it)
        }
    }

    /**
     * Owns the raw pointer from init onward and is given freeDittoHandle as its release function,
     * so closing it shuts down and frees the engine.
     */
    override val dittoHandle: CPointerHolder<BaseError, CDitto>

    /**
     * Information about local disk usage.
     */
    val diskUsage: InternalDittoDiskUsage<BaseError>

    /**
     * Mini-APIs for small peers to provide additional information like device name
     * idle status to their peers.
     */
    val smallPeerInfo: InternalDittoSmallPeerInfo<BaseError>

    /**
     * Built directly with this and errorFactory rather than through createChild.
     */
    internal val status: Status<BaseError>

    @Suppress("ktlint:standard:property-naming")
    var callback: InternalDittoTransportConditionChangedCallback? = null

    /**
     * Return [InternalDittoStore] for this Ditto instance.
     */
    val store: InternalDittoStore<BaseError>

    /**
     * Authenticator for this Ditto instance, only present when connecting to a server.
     */
    val auth: InternalDittoAuthenticator<BaseError>?

    /**
     * Return [InternalDittoSync] for this Ditto instance.
     */
    val sync: InternalDittoSync<BaseError>

    /**
     * Non-null only when the experimental coreExceptionBridgingEnabled flag is true at
     * construction.
     */
    private val internalPanicHandler: InternalPanicHandler<BaseError>?

    var transportConfig: InternalDittoTransportConfig
        get() =
            dittoHandle.withHandle { dittoInstance ->
                val transportConfigBytes: ByteArray = consumeToByteArray(dittoffi_ditto_transport_config(dittoInstance))
                // The native call returns the current transport settings as CBOR;
                // consumeToByteArray copies them into a Kotlin ByteArray before decoding.
                decodeTransportConfigFromCBOR<BaseError>(errorFactory, transportConfigBytes)
            }
        set(config) {
            dittoHandle
                .tryWithHandle { dittoInstance ->
                    memScoped {
                        // Encoding and the C array made by toUnsignedDynamicArrayAllocCValue both
                        // happen inside memScoped, so the array stays allocated until the native
                        // call returns.
                        val transportConfigCbor = encodeTransportConfigToCBOR(errorFactory, config)
                        val result =
                            dittoffi_ditto_try_set_transport_config(
                                dittoInstance,
                                toUnsignedDynamicArrayAllocCValue(transportConfigCbor),
                                false,
                            )

                        // A non-null error field signals failure; when fromFfi maps it to null,
                        // nothing is thrown and the setter returns normally.
                        result.useContents {
                            error?.let { error ->
                                val ktError = errorFactory.fromFfi(error)
                                if (ktError != null) {
                                    throw ktError
                                }
                            }
                        }
                    }
                }
        }

    /**
     * Children created here depend on this order: dittoHandle must be assigned before any child
     * that reaches the engine through it.
     */
    init {
        platformImplementation =
            createChild {
                PlatformDependentDittoImplementation(
                    it,
                    initialConfig,
                    platformDependencies,
                )
            }

        // The app ID is read straight from the raw pointer before it is wrapped and is used only
        // for the debug log.
        val appIdChars = ditto_auth_client_get_app_id(rawDittoHandle)
        val appId = consumeToKString(appIdChars)
        InternalDittoLog.d(TAG, "Ditto app ID $appId")

        dittoHandle =
            CPointerHolder(
                errorFactory,
                "CDitto",
                rawDittoHandle,
                this::freeDittoHandle,
            )
        diskUsage = createChild { InternalDittoDiskUsage(it) }
        smallPeerInfo = createChild { InternalDittoSmallPeerInfo(it) }
        // Status is not registered through createChild, unlike the neighbouring components.
        status = Status(this, errorFactory)

        // An authenticator exists only for Server connect configs; every other connect mode leaves
        // auth null.
        auth =
            when (initialConfig.connect) {
                is InternalDittoConfig.Connect.Server -> createChild { InternalDittoAuthenticator<BaseError>(it) }

                else -> null
            }

        // Cloud sync is disabled for this instance
        val value = false
        // Applied on the raw pointer before platform init runs.
        dittoffi_ditto_set_cloud_sync_enabled(rawDittoHandle, value)

        internalPanicHandler =
            when (initialConfig.experimental.coreExceptionBridgingEnabled) {
                true -> createChild { InternalPanicHandler(it) }
                else -> null
            }
        deviceName = platformImplementation.deviceName

        // attempt to initialize Ditto
        platformImplementation.init()

        // Store and sync are created only after platform init succeeds; if init throws,
        // construction fails and they are never built.
        store = createChild { InternalDittoStore(it) }
        sync = createChild { InternalDittoSync(it) }
    }

    fun updateTransportConfig(configure: InternalDittoTransportConfig.Builder.() -> Unit) {
        // Reads the current config through the getter, applies the builder via withChanges, then
        // writes the result back through the setter, so each update costs one native read and one
        // native write.
        transportConfig = transportConfig.withChanges(configure)
    }

    /**
     * Return the active Ditto configuration for this instance.
     */
    val config: InternalDittoConfig
        get() =
            requireDittoHandle { dittoInstance ->
                dittoffi_ditto_config(dittoInstance).useContents {
                    // The native result struct is copied into a UByteArray while useContents keeps
                    // it readable, then decoded into an InternalDittoConfig.
                    val dittoConfigCBOR = consumeToUByteArray(this)
                    decodeDittoConfigFromCBOR<BaseError>(
                        errorFactory,
                        dittoConfigCBOR,
                    )
                }
            }

    /**
     * The absolute path to the root persistence directory used by the Ditto instance.
     */
    val absolutePersistenceDirectory: String
        get() =
            tryWithDittoHandle {
                // Falls back to the literal "<invalid>" whenever tryWithDittoHandle yields null.
                consumeToKString(dittoffi_ditto_absolute_persistence_directory(it))
            } ?: "<invalid>"

    /**
     * Check if the Ditto connect configuration has been activated or not.
     */
    val activated: Boolean
        get() =
            dittoHandle.tryWithHandle {
                // Reports false whenever tryWithHandle yields null, so an unavailable handle reads
                // as not activated.
                dittoffi_ditto_is_activated(it)
            } ?: false

    /**
     * Creator of Differ tied to the Ditto instance
     */
    fun createDiffer(): InternalDittoDiffer<BaseError> =
        createChild {
            // Each call creates and registers a new differ; nothing is cached.
            InternalDittoDiffer(
                it,
            )
        }

    /**
     * Refresh permissions in case the system automatically adjusted
     * some settings or the system settings have changed elsewhere.
     */
    fun refreshPermissions() {
        // The native return value is ignored.
        dittoHandle.tryWithHandle {
            dittoffi_transports_refresh_permissions(it)
        }
    }

    internal fun updateAppBackgroundForeground(appInForeground: Boolean) {
        dittoHandle.tryWithHandle {
            dittoffi_transports_update_app_in_foreground(it, appInForeground)
        }
    }

    fun setOfflineOnlyLicenseToken(licenseToken: String) {
        memScoped {
            // Reading config here makes a native call and decodes its CBOR; any connect mode not
            // flagged by requiresOfflineLicenseToken is rejected before verification is attempted.
            when (config.connect.requiresOfflineLicenseToken) {
                true -> // do nothing
                    Unit

                else ->
                    throw RuntimeException(
                        "Offline license tokens should only be used for Manual, SharedKey or OfflinePlayground identities",
                    )
            }

            // A pointer slot in the memScoped arena into which the native verifier may write an
            // error string; the slot is released when the scope ends.
            val onErrorPtr: CPointerVar<ByteVar> = alloc()
            val verificationResult =
                dittoHandle.withHandle { dittoInstance ->
                    ditto_verify_license(
                        dittoInstance,
                        licenseToken,
                        onErrorPtr.ptr,
                    )
                }
            // For example, LicenseExpired with error text "x" logs "x" and throws the
            // LicenseTokenExpired("x") error, while an unlisted result code throws
            // RuntimeException and a missing error string throws IllegalStateException.
            when (verificationResult) {
                LicenseVerificationResult.LicenseOk -> Unit // Do Nothing
                else -> {
                    val errorMessage =
                        onErrorPtr.value?.let { errorPtr ->
                            val errorString = consumeToKString(errorPtr)
                            val dittoError =
                                when (verificationResult) {
                                    LicenseVerificationResult.LicenseExpired ->
                                        errorFactory.createError(
                                            InternalDittoErrorReason.ActivationErrorReason.LicenseTokenExpired(errorString),
                                        )
                                    LicenseVerificationResult.VerificationFailed ->
                                        errorFactory.createError(
                                            InternalDittoErrorReason.ActivationErrorReason.LicenseTokenVerificationFailed(
                                                errorString,
                                            ),
                                        )
                                    LicenseVerificationResult.UnsupportedFutureVersion ->
                                        errorFactory.createError(
                                            InternalDittoErrorReason.ActivationErrorReason.LicenseTokenUnsupportedFutureVersion(
                                                errorString,
                                            ),
                                        )
                                    else -> throw RuntimeException("Unexpected license token error.")
                                }
                            InternalDittoLog.e(
                                TAG,
                                errorString,
                            )
                            dittoError
                        } ?: throw IllegalStateException("License verification failed without providing error message.")
                    // errorMessage holds the BaseError built above, not a string, and throwing it
                    // ends activation.
                    throw errorMessage
                }
            }
            // Reached only when verification returned LicenseOk.
            InternalDittoLog.i(TAG, "Successfully activated Ditto")
        }
    }

    /**
     * Closing the handle invokes freeDittoHandle on the wrapped pointer.
     */
    override fun doClose() = dittoHandle.close()

    private fun freeDittoHandle(ditto: CPointer<CDitto>) {
        // Shutdown runs before free because ditto_free releases the pointer that shutdown still
        // needs.
        ditto_shutdown(ditto)
        ditto_free(ditto)
    }

    companion object {
        const val VERSION = "5.0.4-rc.4"
        private const val TAG = "Ditto"

        /**
         * Stores nothing here; both accessors forward to InternalDittoLog, and JvmStatic exposes
         * them as static methods to Java callers.
         */
        @JvmStatic
        internal var logDecorator: InternalDittoLogDecorator
            get() = InternalDittoLog.logDecorator
            set(newValue) {
                InternalDittoLog.logDecorator = newValue
            }
    }
}
