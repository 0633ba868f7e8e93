/*
 * Creates native Ditto instances and wraps each handle in a new InternalDitto. getInstance keeps a
 * single factory per process, and constructing it registers the SDK version with its language and
 * starts the native logger. create fills in a default persistence path, encodes the config as
 * CBOR, and opens the native instance. A reported error becomes an exception from the caller's
 * error factory.
 */
package com.talveno.internal

import com.talveno.dittoffi.Language
import com.talveno.dittoffi.Platform
import com.talveno.dittoffi.TODONullptr
import com.talveno.dittoffi.TransportConfigMode
import com.talveno.dittoffi.ditto_init_sdk_version
import com.talveno.dittoffi.ditto_logger_init
import com.talveno.dittoffi.dittoffi_ditto_open_throws
import com.talveno.dittoffi.memScoped
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.throwIfError
import com.talveno.internal.serialization.encodeDittoConfigToCBOR
import com.talveno.internal.util.PlatformDependentDittoImplementation
import com.talveno.internal.util.assert
import com.talveno.internal.util.path
import com.talveno.internal.util.resolve
import com.talveno.kotlinx.cinterop.useContents

import java.io.File

import kotlinx.coroutines.CoroutineScope

class InternalDittoFactory private constructor(private val language: Language) {

    init {
        initSdkVersion(language)
        ditto_logger_init()
    }

    fun <BaseError : Throwable> create(
        config: InternalDittoConfig,
        platformDependencies: InternalDitto.PlatformDependencies,
        errorFactory: InternalDittoErrorFactory<BaseError>,
        coroutineScope: CoroutineScope
    ): InternalDitto<BaseError> {
        // Platform hooks see the caller's original config, before the persistence fallback below
        // is applied.
        PlatformDependentDittoImplementation.beforeInit(config, platformDependencies)
        val effectiveConfig =
            if (config.persistenceDirectoryPath == null) {
                // Without a persistence directory, fall back to "<default-root-directory>/ditto".
                val legacyPath = File(platformDependencies.defaultRootDirectory).resolve("ditto").path
                // For example, a default root of "/data/files" yields "/data/files/ditto".
                config.copy(persistenceDirectoryPath = legacyPath)
            } else {
                config
            }
        val cborEncodedDittoConfig =
            encodeDittoConfigToCBOR(
                errorFactory,
                effectiveConfig
            )
        // The CBOR bytes are turned into a native array inside memScoped and passed to the open
        // call together with the default root directory.
        val cDitto = memScoped {
            dittoffi_ditto_open_throws(
                cborEncodedDittoConfig.toUnsignedDynamicArrayAllocCValue(),
                TransportConfigMode.PlatformIndependent,
                platformDependencies.defaultRootDirectory,
            )
        }
        val dittoHandle = cDitto.useContents {
            // The error is checked first, so a failed open throws from errorFactory instead of
            // yielding a handle.
            throwIfError(error, errorFactory)
            success ?: TODONullptr("Ditto Handle is NULL, but no error received!")
        }
        // InternalDitto receives the caller's config as given, not effectiveConfig.
        return InternalDitto(config, platformDependencies, errorFactory, coroutineScope, dittoHandle)
    }

    private fun initSdkVersion(language: Language) {
        ditto_init_sdk_version(Platform.Android, language, InternalDitto.VERSION)
    }

    companion object {
        private var instance: InternalDittoFactory? = null

        /**
         * Returns the cached factory, so the constructor's version and logger setup runs only on
         * the first call.
         */
        @JvmStatic
        fun getInstance(language: Language): InternalDittoFactory =
            instance?.let { factory ->
                assert(factory.language == language) {
                    "InternalDittoFactory.getInstance invoked multiple times with different languages! Existing: ${factory.language}, new: ${language}."
                }

                // A later call with a different language throws IllegalArgumentException, so one
                // process uses a single language.
                require(factory.language == language) {
                    "Using both ditto-kotlin and ditto-java in the same project is not supported."
                }

                factory
            } ?: InternalDittoFactory(language).also { instance = it }
    }
}
