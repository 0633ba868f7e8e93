/*
 * Wraps a native CDitto pointer as the root of a tree of components (store, sync, presence, auth,
 * disk usage and others), most of them built through createChild so they share this root's error
 * factory and coroutine scope. Construction runs in declaration order: the app ID is logged, cloud
 * sync is switched off in the native instance, the panic handler is added if enabled, and the
 * platform implementation supplies the device name and is initialized before store and sync exist.
 * Ditto and transport configs travel to and from the native side as CBOR, and native errors are
 * turned into BaseError by the error factory. Closing the root closes the handle holder, whose
 * release function stops, shuts down and frees the native instance.
 */
package com.talveno.internal

import com.talveno.dittoffi.LicenseVerificationResult
import com.talveno.dittoffi.consumeToByteArray
import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.consumeToUByteArray
import com.talveno.dittoffi.ditto_auth_client_get_app_id
import com.talveno.dittoffi.ditto_free
import com.talveno.dittoffi.ditto_get_sdk_version
import com.talveno.dittoffi.ditto_shutdown
import com.talveno.dittoffi.ditto_verify_license
import com.talveno.dittoffi.dittoffi_ditto_absolute_persistence_directory
import com.talveno.dittoffi.dittoffi_ditto_config
import com.talveno.dittoffi.dittoffi_ditto_is_activated
import com.talveno.dittoffi.dittoffi_ditto_set_cloud_sync_enabled
import com.talveno.dittoffi.dittoffi_ditto_stop_sync
import com.talveno.dittoffi.dittoffi_ditto_transport_config
import com.talveno.dittoffi.dittoffi_ditto_try_set_transport_config
import com.talveno.dittoffi.dittoffi_get_preview_datastreams
import com.talveno.dittoffi.dittoffi_transports_refresh_permissions
import com.talveno.dittoffi.dittoffi_transports_update_app_in_foreground
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.memScoped
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.InternalDittoErrorReason.ActivationErrorReason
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
import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CPointerVarOf
import com.talveno.kotlinx.cinterop.ptr
import com.talveno.kotlinx.cinterop.useContents
import com.talveno.kotlinx.cinterop.value

import kotlinx.coroutines.CoroutineScope

/**
 * rawDittoHandle is handed to the CPointerHolder below, which calls freeDittoHandle on it when
 * closed.
 */
public class InternalDitto<BaseError : Throwable> internal constructor(
    initialConfig: InternalDittoConfig,
    platformDependencies: PlatformDependencies,
    errorFactory: InternalDittoErrorFactory<BaseError>,
    coroutineScope: CoroutineScope,
    rawDittoHandle: CPointer<CDitto>,
) : InternalDittoResource.Root<BaseError>(errorFactory, coroutineScope) {
    /**
     * defaultRootDirectory is used here only by passing these dependencies to
     * PlatformDependentDittoImplementation.
     */
    public interface PlatformDependencies {
        public val defaultRootDirectory: String
    }

    /**
     * Declared before the init block that reads its deviceName and calls init(), so it must stay
     * above that block.
     */
    internal val platformImplementation: PlatformDependentDittoImplementation<BaseError> =
        createChild { PlatformDependentDittoImplementation(it, initialConfig, platformDependencies) }

    /**
     * Lazy, so the native datastreams handle is requested from rawDittoHandle only on first
     * access.
     */
    public val datastreamsEndpoint: InternalDittoDataStreamsEndpoint<BaseError> by lazy {
        createChild { InternalDittoDataStreamsEndpoint(it, dittoffi_get_preview_datastreams(rawDittoHandle)) }
    }

    /**
     * Keeps "Unknown" only until the third init block copies the platform's device name into it.
     */
    public var deviceName: String = "Unknown"

    public val presence: InternalDittoPresence<BaseError> by lazy {
        createChild(::InternalDittoPresence)
    }

    /**
     * Init blocks and property initializers run in textual order. This block runs before
     * dittoHandle is assigned, so it must use the raw pointer.
     */
    init {
        val appId = ditto_auth_client_get_app_id(rawDittoHandle).consumeToKString()
        InternalDittoLog.d("Ditto", "Ditto app ID $appId")
    }

    /**
     * Owns the native pointer. Closing it runs freeDittoHandle once and ends access through
     * withHandle and tryWithHandle.
     */
    override val dittoHandle: CPointerHolder<BaseError, CDitto> =
        CPointerHolder(errorFactory, "CDitto", rawDittoHandle, ::freeDittoHandle)

    public val diskUsage: InternalDittoDiskUsage<BaseError> = createChild(::InternalDittoDiskUsage)

    public val smallPeerInfo: InternalDittoSmallPeerInfo<BaseError> = createChild(::InternalDittoSmallPeerInfo)

    /**
     * Built directly rather than through createChild.
     */
    internal val status: Status<BaseError> = Status(this, errorFactory)

    /**
     * Present only for the Server connect mode. Every other mode leaves it null.
     */
    public val auth: InternalDittoAuthenticator<BaseError>? =
        if (initialConfig.connect is InternalDittoConfig.Connect.Server) {
            createChild { InternalDittoAuthenticator(it) }
        } else {
            null
        }

    /**
     * Runs on the raw pointer right after construction begins, ahead of the panic handler and
     * platform initialization.
     */
    init {
        dittoffi_ditto_set_cloud_sync_enabled(rawDittoHandle, false)
    }

    /**
     * Created only when experimental coreExceptionBridgingEnabled is true, otherwise null.
     */
    private val internalPanicHandler: InternalPanicHandler<BaseError>? = initialConfig.experimental
        .takeIf { it.coreExceptionBridgingEnabled }
        ?.let { createChild { initializer -> InternalPanicHandler(initializer) } }

    /**
     * The device name is copied before platformImplementation.init() runs. Store and sync are
     * declared below, so they are created only after platform init.
     */
    init {
        deviceName = platformImplementation.deviceName
        platformImplementation.init()
    }

    public val store: InternalDittoStore<BaseError> = createChild(::InternalDittoStore)

    public val sync: InternalDittoSync<BaseError> = createChild { InternalDittoSync(it) }

    /**
     * Each call builds a new differ as a child of this root.
     */
    public fun createDiffer(): InternalDittoDiffer<BaseError> = createChild {
        InternalDittoDiffer(it)
    }


    /**
     * The getter asks the native side for CBOR bytes, takes ownership of them as a ByteArray, and
     * decodes them with the error factory.
     */
    public var transportConfig: InternalDittoTransportConfig
        get() = dittoHandle.withHandle { dittoHandle ->
            val transportConfigCBOR = dittoffi_ditto_transport_config(dittoHandle).consumeToByteArray()
            decodeTransportConfigFromCBOR(errorFactory, transportConfigCBOR)
        }
        set(config) {
            // Encodes the config to CBOR, copies it into a native array inside memScoped so the
            // copy is released when the scope ends, and throws the converted native error if the
            // result carries one.
            dittoHandle.tryWithHandle { dittoHandle ->
                memScoped {
                    dittoffi_ditto_try_set_transport_config(
                        dittoHandle,
                        toUnsignedDynamicArrayAllocCValue(encodeTransportConfigToCBOR(errorFactory, config)),
                        false
                    ).useContents {
                        error?.let(errorFactory::fromFfi)?.let { throw it }
                    }
                }
            }
        }

    /**
     * Reads the current config from native, applies the builder through withChanges, and writes
     * the result back through the setter.
     */
    public fun updateTransportConfig(configure: InternalDittoTransportConfig.Builder.() -> Unit) {
        transportConfig = transportConfig.withChanges(configure)
    }

    /**
     * Reading config here goes through requireDittoHandle. The token is rejected unless the
     * current connect mode requires an offline license.
     */
    public fun setOfflineOnlyLicenseToken(licenseToken: String): Unit = memScoped {
        if (!config.connect.requiresOfflineLicenseToken) {
            throw RuntimeException("Offline license tokens should only be used for Manual, SharedKey or OfflinePlayground identities")
        }

        // An out-parameter slot where the native call can store an error-message pointer.
        // memScoped frees the slot itself, not the string it points to.
        val errorMessage = unsafeAlloc<CPointerVarOf<CPointer<ByteVarOf<Byte>>>>()
        val res = dittoHandle.withHandle { dittoHandle ->
            ditto_verify_license(dittoHandle, licenseToken, errorMessage.ptr)
        }

        if (res == LicenseVerificationResult.LicenseOk) {
            InternalDittoLog.i("Ditto", "Successfully activated Ditto")
        } else {
            // Any result other than LicenseOk must come with a message. consumeToKString then
            // takes ownership of the native string.
            val errorMessageValue = checkNotNull(errorMessage.value) {
                "License verification failed without providing error message."
            }
            val errorMessageString = errorMessageValue.consumeToKString()

            // Maps the three known failures to activation reasons. For example, LicenseExpired
            // becomes LicenseTokenExpired(message), is logged at error level and thrown. Any other
            // result throws a RuntimeException at once, before logging.
            val e: Throwable = when (res) {
                LicenseVerificationResult.LicenseExpired -> {
                    errorFactory.createError(ActivationErrorReason.LicenseTokenExpired(errorMessageString))
                }

                LicenseVerificationResult.VerificationFailed -> {
                    errorFactory.createError(ActivationErrorReason.LicenseTokenVerificationFailed(errorMessageString))
                }

                LicenseVerificationResult.UnsupportedFutureVersion -> {
                    errorFactory.createError(ActivationErrorReason.LicenseTokenUnsupportedFutureVersion(errorMessageString))
                }

                else -> {
                    throw RuntimeException("Unexpected license token error.")
                }
            }

            InternalDittoLog.e("Ditto", errorMessageString)
            throw e
        }
    }

    /**
     * Goes through tryWithHandle, so the call is attempted only if the holder hands out the
     * handle.
     */
    public fun refreshPermissions() {
        dittoHandle.tryWithHandle {
            dittoffi_transports_refresh_permissions(it)
        }
    }

    public var callback: InternalDittoTransportConditionChangedCallback? = null

    /**
     * Forwards the foreground flag to the native transports through tryWithHandle.
     */
    internal fun updateAppBackgroundForeground(appInForeground: Boolean) {
        dittoHandle.tryWithHandle {
            dittoffi_transports_update_app_in_foreground(it, appInForeground)
        }
    }

    /**
     * Decoded from native CBOR on every access, so each read reflects the native instance's
     * current config.
     */
    public val config: InternalDittoConfig
        get() = requireDittoHandle { dittoHandle ->
            dittoffi_ditto_config(dittoHandle).useContents {
                decodeDittoConfigFromCBOR(errorFactory, consumeToUByteArray())
            }
        }

    /**
     * Falls back to "<invalid>" when tryWithDittoHandle yields null.
     */
    public val absolutePersistenceDirectory: String
        get() = tryWithDittoHandle { dittoHandle ->
            dittoffi_ditto_absolute_persistence_directory(dittoHandle).consumeToKString()
        } ?: "<invalid>"

    /**
     * Reports false when tryWithHandle yields null.
     */
    public val activated: Boolean
        get() = dittoHandle.tryWithHandle {
            dittoffi_ditto_is_activated(it)
        } ?: false

    /**
     * Closing the holder is what triggers freeDittoHandle.
     */
    override fun doClose() {
        dittoHandle.close()
    }

    // Stops sync and shuts the native instance down before releasing it.
    private fun freeDittoHandle(ditto: CPointer<CDitto>) {
        // ditto_free must come last, because the pointer must not be passed to any call after it.
        dittoffi_ditto_stop_sync(ditto)
        ditto_shutdown(ditto)
        ditto_free(ditto)
    }

    public companion object {
        private const val TAG: String = "Ditto"
        public const val VERSION: String = "5.1.0-dev-weekly.20260714.1"

        /**
         * Queried from the native library on every access, unlike the compile-time VERSION
         * constant.
         */
        @JvmStatic
        public val sdkVersion: String
            get() = ditto_get_sdk_version().consumeToKString()

        /**
         * Reads and writes go straight to InternalDittoLog, so a new decorator applies to all
         * logging routed through it, not just to this instance.
         */
        @JvmStatic
        internal var logDecorator: InternalDittoLogDecorator
            get() = InternalDittoLog.logDecorator
            set(newValue) {
                InternalDittoLog.logDecorator = newValue
            }
    }
}
