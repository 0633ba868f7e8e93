// Stand-in for the native core: instance lifecycle, config, licence, sync flag, logging, errors,
// panics and base64. It keeps its state in Kotlin objects and computes answers from its input.
package com.talveno.dittoffi

import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.jvm.dittoffi_error
import com.talveno.dittoffi.jvm.dittoffi_panic
import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CPointerVarOf
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf
import com.talveno.kotlinx.cinterop.value
import java.io.File
import java.util.Base64
import java.util.concurrent.Executors

typealias CStr = CPointer<ByteVarOf<Byte>>

/** The core's own thread: every callback into the project is delivered from here. */
internal val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "core-stand-in").apply { isDaemon = true } }

internal fun deliver(action: () -> Unit) {
    dispatcher.execute(action)
}

fun ffiError(code: dittoffi_error_code, message: String): CPointer<dittoffi_error> {
    lastErrorMessage.set(message)
    return CPointer(dittoffi_error(code, message))
}

/** One open instance of the stand-in core. */
class Instance internal constructor(val configBytes: ByteArray, val config: Map<*, *>, val directory: File) {
    val connect: Map<*, *> = config["connect"] as? Map<*, *> ?: emptyMap<Any, Any>()
    val isServer: Boolean get() = connect["type"] == "server"

    @Volatile var transportConfig: ByteArray = CoreCbor.encode(emptyMap<String, Any>())
    @Volatile var activated = false
    @Volatile var syncActive = false
    @Volatile var appInForeground = true
    @Volatile var deviceName = "Unknown"
    @Volatile var alive = true
    @Volatile var cloudSyncEnabled = true
    internal val store = DocumentStore()
    @Volatile var userId: String? = null
    @Volatile var authHandler: BoxDynFnMut1_void_dittoffi_authentication_status_ptr? = null
    @Volatile var loginProvider: LoginProviderState? = null
    @Volatile var conditionListener: ((ConditionSource, TransportCondition) -> Unit)? = null
    @Volatile var conditionRelease: (() -> Unit)? = null
    internal val pubkey = ByteArray(33).also { java.security.SecureRandom().nextBytes(it) }
    internal val peerKey = "pk" + pubkey.joinToString("") { "%02x".format(it) }
    @Volatile internal var peerMetadataJson = "{}"
    @Volatile internal var presenceListener: ((String) -> Unit)? = null
    @Volatile internal var presenceRelease: (() -> Unit)? = null
    @Volatile internal var connectionHandler: VirtualPtr__Erased_ptr_FfiConnectionRequestHandlerVTable? = null
    internal val subscriptions = java.util.concurrent.CopyOnWriteArrayList<SubscriptionState>()
    internal val diskUsageObservers = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()
    @Volatile internal var smallPeerInfoEnabled = false
    @Volatile internal var smallPeerInfoMetadata = "{}"
    internal val acceptors = java.util.concurrent.ConcurrentHashMap<String, Acceptor>()
    internal val managers = java.util.concurrent.ConcurrentHashMap<String, Any>()
}

/** The Kotlin function behind a function pointer the project handed in. */
@Suppress("UNCHECKED_CAST")
internal val <F : Function<*>> CPointer<CFunction<F>>.fn: F get() = (target as CFunction<F>).function

/** Tells the registered transport-condition callback, from the core's thread. */
internal fun reportCondition(instance: Instance, source: ConditionSource, condition: TransportCondition) {
    val listener = instance.conditionListener ?: return
    deliver { listener(source, condition) }
}

private const val SDK_VERSION_UNSET = "unknown"

@Volatile internal var sdkVersion = SDK_VERSION_UNSET
private val lastErrorMessage = ThreadLocal<String?>()

internal val CPointer<CDitto>.instance: Instance get() = (target as CDitto).instance

fun ditto_init_sdk_version(platform: Platform, language: Language, version: String) {
    sdkVersion = "$version ($platform, $language)"
}

fun ditto_get_sdk_version(): CStr = cString(sdkVersion)

fun dittoffi_DEFAULT_DATABASE_ID(): CStr = cString("default")

fun dittoffi_ditto_config_default(): Slice = slice(
    CoreCbor.encode(
        mapOf(
            "database_id" to "default",
            "connect" to mapOf("type" to "small_peers_only", "private_key" to null),
            "persistence_directory" to null,
            "experimental" to emptyMap<String, Any>(),
        ),
    ),
)

fun dittoffi_ditto_open_throws(config: Slice, mode: TransportConfigMode, defaultRootDir: String): CValue<FfiResult<CPointer<CDitto>?>> {
    check(mode == TransportConfigMode.PlatformIndependent)
    val bytes = config.toByteArray()
    val decoded = runCatching { CoreCbor.decode(bytes) as Map<*, *> }.getOrElse {
        return CValue(FfiResult(ffiError(dittoffi_error_code.ValidationInvalidDittoConfig, "config is not a CBOR map: $it"), null))
    }
    if (decoded["database_id"] !is String || decoded["connect"] !is Map<*, *>) {
        return CValue(FfiResult(ffiError(dittoffi_error_code.ValidationInvalidDittoConfig, "config lacks database_id or connect"), null))
    }
    val path = decoded["persistence_directory"] as? String ?: File(defaultRootDir, "ditto").path
    val directory = File(path).absoluteFile
    if (!directory.isDirectory && !directory.mkdirs()) {
        return CValue(FfiResult(ffiError(dittoffi_error_code.IoOperationFailed, "cannot create $directory"), null))
    }
    val lock = File(directory, "__ditto_lock_file")
    synchronized(openDirectories) {
        if (!openDirectories.add(lock.path)) {
            return CValue(FfiResult(ffiError(dittoffi_error_code.LockedDittoWorkingDirectory, "$directory is used by another instance"), null))
        }
    }
    lock.writeText(ProcessHandle.current().pid().toString())
    return CValue(FfiResult(null, CPointer(CDitto(Instance(bytes, decoded, directory).also { PeerNetwork.instances += it }))))
}

private val openDirectories = HashSet<String>()

fun ditto_shutdown(ditto: CPointer<CDitto>) {
    val instance = ditto.instance
    if (!instance.alive) return
    instance.syncActive = false
    instance.alive = false
    PeerNetwork.syncStopped(instance)
    TransportHosts.syncStopped(instance)
    PeerNetwork.instances.remove(instance)
    ditto_clear_presence_v3_callback(ditto)
    ditto_register_transport_condition_changed_callback(ditto, null, null, null, null)
    instance.authHandler?.free()
    instance.authHandler = null
    synchronized(openDirectories) { openDirectories.remove(File(instance.directory, "__ditto_lock_file").path) }
}

fun ditto_free(ditto: CPointer<CDitto>) = ditto_shutdown(ditto)

fun dittoffi_ditto_config(ditto: CPointer<CDitto>): CValue<DynamicArray<UByteVarOf<UByte>>> = slice(ditto.instance.configBytes)

fun dittoffi_ditto_absolute_persistence_directory(ditto: CPointer<CDitto>): CStr = cString(ditto.instance.directory.path)

fun ditto_auth_client_get_app_id(ditto: CPointer<CDitto>): CStr = cString(ditto.instance.config["database_id"] as String)

fun dittoffi_ditto_transport_config(ditto: CPointer<CDitto>): Slice = slice(ditto.instance.transportConfig)

fun dittoffi_ditto_try_set_transport_config(ditto: CPointer<CDitto>, config: Slice, @Suppress("UNUSED_PARAMETER") shouldValidate: Boolean): CValue<ErrorResult> {
    val bytes = config.toByteArray()
    if (runCatching { CoreCbor.decode(bytes) }.getOrNull() !is Map<*, *>) {
        return CValue(ErrorResult(ffiError(dittoffi_error_code.ValidationNotAMap, "transport config is not a CBOR map")))
    }
    ditto.instance.transportConfig = bytes
    return CValue(ErrorResult())
}

fun dittoffi_ditto_set_cloud_sync_enabled(ditto: CPointer<CDitto>, enabled: Boolean) {
    ditto.instance.cloudSyncEnabled = enabled
}

fun dittoffi_ditto_is_activated(ditto: CPointer<CDitto>): Boolean = ditto.instance.activated

/** The licence check of the stand-in: it verifies no token, so every token is refused. */
fun ditto_verify_license(
    @Suppress("UNUSED_PARAMETER") ditto: CPointer<CDitto>,
    license: String,
    errorMessage: CPointer<CPointerVarOf<CPointer<ByteVarOf<Byte>>>>,
): LicenseVerificationResult {
    @Suppress("UNCHECKED_CAST")
    (errorMessage.target as CPointerVarOf<CPointer<ByteVarOf<Byte>>>).value =
        cString("Licence token verification failed: the token (${license.length} characters) could not be verified")
    return LicenseVerificationResult.VerificationFailed
}

fun dittoffi_ditto_try_start_sync(ditto: CPointer<CDitto>): CValue<ErrorResult> {
    val instance = ditto.instance
    if (!instance.activated) {
        return CValue(ErrorResult(ffiError(dittoffi_error_code.ActivationNotActivated, "Sync could not be started because Ditto has not yet been activated")))
    }
    instance.syncActive = true
    PeerNetwork.syncStarted(instance)
    TransportHosts.syncStarted(ditto)
    return CValue(ErrorResult())
}

fun dittoffi_ditto_stop_sync(ditto: CPointer<CDitto>) {
    ditto.instance.syncActive = false
    PeerNetwork.syncStopped(ditto.instance)
    TransportHosts.syncStopped(ditto.instance)
}

fun dittoffi_ditto_is_sync_active(ditto: CPointer<CDitto>): Boolean = ditto.instance.syncActive

fun ditto_set_device_name(ditto: CPointer<CDitto>, name: String): CStr {
    ditto.instance.deviceName = name.take(24)
    return cString(ditto.instance.deviceName)
}

fun dittoffi_transports_refresh_permissions(ditto: CPointer<CDitto>) = TransportHosts.forward(ditto.instance, "refreshPermissions")

fun dittoffi_transports_update_app_in_foreground(ditto: CPointer<CDitto>, inForeground: Boolean) {
    val instance = ditto.instance
    instance.appInForeground = inForeground
    ditto_log(CLogLevel.Info, "app in foreground: $inForeground")
    TransportHosts.forward(instance, "updateAppInForeground", inForeground)
    if (instance.syncActive) {
        enabledSources(instance).forEach { reportCondition(instance, it, if (inForeground) TransportCondition.Ok else TransportCondition.AppInBackground) }
    }
}

/** The condition sources of the peer-to-peer transports that the transport config enables. */
private fun enabledSources(instance: Instance): List<ConditionSource> = listOfNotNull(
    ConditionSource.Bluetooth.takeIf { TransportHosts.enabled(instance, "bluetooth_le") },
    ConditionSource.Mdns.takeIf { TransportHosts.enabled(instance, "lan") },
    ConditionSource.WifiAware.takeIf { TransportHosts.enabled(instance, "wifi_aware") },
)

// Errors

fun dittoffi_error_code(e: CPointer<dittoffi_error>): dittoffi_error_code = (e.target as dittoffi_error).code

@JvmName("dittoffi_error_code_ext")
fun CPointer<dittoffi_error>.dittoffi_error_code(): dittoffi_error_code = dittoffi_error_code(this)

fun CPointer<dittoffi_error>.dittoffi_error_description(): CStr = cString((target as dittoffi_error).message)

/**
 * The body is empty in this stub, so freeing an error releases nothing and the error object can
 * still be read through the pointer. A native free function releases the memory the error used.
 */
fun dittoffi_error_free(@Suppress("UNUSED_PARAMETER") e: CPointer<dittoffi_error>) = Unit

@JvmName("dittoffi_error_free_ext")
fun CPointer<dittoffi_error>.dittoffi_error_free() = dittoffi_error_free(this)

fun ditto_error_message(): CStr? = lastErrorMessage.get()?.let(::cString)

// Logging

private object Logger {
    @Volatile var enabled = true
    @Volatile var minimum = CLogLevel.Info
    @Volatile var file: File? = null
    @Volatile var custom: CPointer<CFunction<(CLogLevel, CPointer<ByteVarOf<Byte>>) -> Unit>>? = null
}

fun ditto_logger_init() = Unit

fun ditto_log(level: CLogLevel, message: String) {
    if (!Logger.enabled || level > Logger.minimum) return
    Logger.file?.let { synchronized(Logger) { it.appendText("${java.time.Instant.now()} ${level.name.uppercase()} $message\n") } }
    Logger.custom?.let { (it.target as CFunction<(CLogLevel, CPointer<ByteVarOf<Byte>>) -> Unit>).function(level, cString(message)) }
}

fun ditto_logger_enabled(enabled: Boolean) {
    Logger.enabled = enabled
}

fun ditto_logger_enabled_get(): Boolean = Logger.enabled

fun ditto_logger_minimum_log_level(level: CLogLevel) {
    Logger.minimum = level
}

fun ditto_logger_minimum_log_level_get(): CLogLevel = Logger.minimum

/** 0 when the log file is set (or unset with null), -1 when it can't be written. */
fun ditto_logger_set_log_file(path: String?): Byte {
    if (path == null) {
        Logger.file = null
        return 0
    }
    val file = File(path)
    return try {
        file.absoluteFile.parentFile?.mkdirs()
        file.appendText("")
        Logger.file = file
        0
    } catch (e: java.io.IOException) {
        lastErrorMessage.set("cannot write $path: ${e.message}")
        -1
    }
}

fun ditto_logger_set_custom_log_cb(cb: CPointer<CFunction<(CLogLevel, CPointer<ByteVarOf<Byte>>) -> Unit>>?) {
    Logger.custom = cb
}

/** Copies the log file to [path]; the result holds the number of bytes written. */
fun dittoffi_logger_try_export_to_file_async(path: String, callback: CValue<BoxDynFnMut1_void_dittoffi_result_uint64>) {
    deliver {
        val source = Logger.file
        val result = try {
            when {
                source == null -> dittoffi_result_uint64(ffiError(dittoffi_error_code.IoNotFound, "no log file is set"))
                File(path).exists() -> dittoffi_result_uint64(ffiError(dittoffi_error_code.IoAlreadyExists, "$path exists"))
                else -> dittoffi_result_uint64(success = source.copyTo(File(path)).length().toULong())
            }
        } catch (e: java.io.IOException) {
            dittoffi_result_uint64(ffiError(dittoffi_error_code.IoOperationFailed, e.toString()))
        }
        callback.value.complete(CValue(result))
    }
}

// Panics

@Volatile private var panicHandler: BoxDynFnMut1_void_dittoffi_panic_ptr? = null

fun dittoffi_ditto_set_panic_handler(handler: CValue<BoxDynFnMut1_void_dittoffi_panic_ptr>) {
    panicHandler?.free()
    panicHandler = handler.value
}

fun dittoffi_ditto_trigger_test_panic() {
    val handler = panicHandler ?: throw IllegalStateException("test panic with no panic handler")
    val trace = Throwable().stackTrace.joinToString("\n") { "    at $it" }
    deliver { handler.call(CPointer(dittoffi_panic("test panic triggered", trace))) }
}

fun dittoffi_panic_message(panic: CPointer<dittoffi_panic>): CStr = cString((panic.target as dittoffi_panic).message)

fun dittoffi_panic_stack_trace_string(panic: CPointer<dittoffi_panic>): CStr = cString((panic.target as dittoffi_panic).stackTrace)

/**
 * The body is empty in this stub, so freeing a panic releases nothing and its message and stack
 * trace can still be read through the pointer. A native free function releases the memory the
 * panic used.
 */
fun dittoffi_panic_free(@Suppress("UNUSED_PARAMETER") panic: CPointer<dittoffi_panic>) = Unit

// Base64

private fun encoder(mode: Base64PaddingMode) =
    if (mode == Base64PaddingMode.Padded) Base64.getUrlEncoder() else Base64.getUrlEncoder().withoutPadding()

fun dittoffi_base64_encode(bytes: Slice, mode: Base64PaddingMode): CStr = cString(encoder(mode).encodeToString(bytes.toByteArray()))

fun dittoffi_try_base64_decode(text: String, mode: Base64PaddingMode): Slice? {
    if (mode == Base64PaddingMode.Unpadded && text.endsWith("=")) return null
    return runCatching { slice(Base64.getUrlDecoder().decode(text)) }.getOrNull()
}

/** The Android host's context, handed to the core once. */
object dittoffi {
    @Volatile var androidContext: Any? = null
        private set

    fun dittoffi_set_android_context(context: Any) {
        androidContext = context
    }
}
