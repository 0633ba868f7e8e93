/*
 * Holds the SDK's internal configuration: a database id, a connection mode, optional persistence
 * directory paths and experimental flags. getDefault builds it from the native layer's default
 * config. It asks the native layer for a default config handle, turns that handle into CBOR bytes,
 * and decodes the bytes into this class. Connect is a sealed type with a custom serializer. The
 * serializer maps a flat structure into Server or SmallPeersOnly: a "type" discriminator plus
 * optional "url" and "private_key" elements. It writes each variant back as its payload element
 * followed by the type.
 */
package com.talveno.internal

import com.talveno.dittoffi.consumeToByteArray
import com.talveno.dittoffi.dittoffi_DEFAULT_DATABASE_ID
import com.talveno.dittoffi.dittoffi_ditto_config_default
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.serialization.decodeDittoConfigFromCBOR
import com.talveno.kotlinx.cinterop.toKString
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Transient
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class InternalDittoConfig(
    @SerialName("database_id") val databaseId: String,
    val connect: Connect,
    @SerialName("persistence_directory") val persistenceDirectoryPath: String? = null,
    @SerialName("legacy_persistence_directory") val legacyPersistenceDirectoryPath: String? = null,
    val experimental: Experimental = Experimental(),
) {
    /**
     * Built once, on first access, and cached; it stays null when no persistence path was decoded
     * or given.
     */
    val persistenceDirectory: File? by lazy { this.persistenceDirectoryPath?.let { File(it) } }

    companion object {
        @JvmStatic
        val defaultDatabaseId: String
            get() = dittoffi_DEFAULT_DATABASE_ID().toKString()

        @JvmStatic
        @JvmName("getDefault")
        fun <BaseError : Throwable> getDefault(errorFactory: InternalDittoErrorFactory<BaseError>): InternalDittoConfig {
            val configHandle = dittoffi_ditto_config_default()
            // The handle is converted to bytes here and not used again; only the byte array goes
            // on to the decoder.
            val encodedConfig = configHandle.consumeToByteArray()
            // errorFactory is passed through unchanged, so the caller chooses the Throwable type
            // used for failures.
            return decodeDittoConfigFromCBOR(errorFactory, encodedConfig)
        }
    }

    @Serializable
    data class Experimental(
        @Transient val coreExceptionBridgingEnabled: Boolean = DEFAULT_CORE_EXCEPTION_BRIDGING_ENABLED,
    ) {
        companion object {
            const val DEFAULT_CORE_EXCEPTION_BRIDGING_ENABLED = false
        }
    }

    @Serializable(Connect.Serializer::class)
    sealed interface Connect {
        /**
         * Server reports false and SmallPeersOnly reports true.
         */
        val requiresOfflineLicenseToken: Boolean

        data class Server(
            val url: String,
        ) : Connect {
            override val requiresOfflineLicenseToken: Boolean = false
        }

        data class SmallPeersOnly(
            val privateKey: String? = null,
        ) : Connect {
            override val requiresOfflineLicenseToken: Boolean = true

            /**
             * Worked out once, at construction, so toString prints "[REDACTED]" for any key and
             * "null" only when the key is absent; equals and hashCode still compare the real key.
             */
            private val privateKeyRedacted = if (privateKey != null) "[REDACTED]" else "null"

            override fun toString(): String = "SmallPeersOnly(privateKey=$privateKeyRedacted)"
        }

        object Serializer : KSerializer<Connect> {
            /**
             * Element indices are fixed: 0 is type, 1 is url, 2 is private_key; both deserialize
             * and serialize address elements by these numbers.
             */
            override val descriptor: SerialDescriptor =
                buildClassSerialDescriptor("Connect") {
                    element("type", String.serializer().descriptor)
                    element("url", String.serializer().descriptor, isOptional = true)
                    element("private_key", String.serializer().descriptor, isOptional = true)
                }

            override fun deserialize(decoder: Decoder): Connect {
                val compositeDecoder = decoder.beginStructure(descriptor)
                val connect =
                    if (compositeDecoder.decodeSequentially()) {
                        when (val type = compositeDecoder.decodeStringElement(descriptor, 0)) {
                            "server" -> {
                                Server(url = compositeDecoder.decodeStringElement(descriptor, 1))
                            }
                            "small_peers_only" -> {
                                SmallPeersOnly(
                                    privateKey =
                                        compositeDecoder
                                            .decodeNullableSerializableElement(
                                                descriptor,
                                                2,
                                                String.serializer(),
                                            ),
                                )
                            }
                            else -> throw SerializationException("DittoConfig.Connect type $type is not known by this SDK version")
                        }
                    } else {
                        // In the general path elements may arrive in any order, so values are kept
                        // until DECODE_DONE. For example, url "u" then type "server" yields
                        // Server(url = "u"), and type "small_peers_only" with no private_key
                        // yields SmallPeersOnly(null).
                        var type: String? = null
                        var url: String? = null
                        var privateKey: String? = null
                        do {
                            val index = compositeDecoder.decodeElementIndex(descriptor)
                            when (index) {
                                CompositeDecoder.DECODE_DONE -> {
                                    when (type) {
                                        "server" -> {
                                            // A server type without a url element fails here
                                            // instead of building a Server with a null URL.
                                            val server = Server(
                                                url = url ?: throw SerializationException("Server URL must not be null"),
                                            )
                                            // endStructure must be called before returning,
                                            // because this return skips the shared endStructure
                                            // after the if.
                                            compositeDecoder.endStructure(descriptor)
                                            return server
                                        }
                                        "small_peers_only" -> {
                                            val smallPeersOnly = SmallPeersOnly(privateKey = privateKey)
                                            compositeDecoder.endStructure(descriptor)
                                            return smallPeersOnly
                                        }
                                        null -> throw SerializationException("DittoConfig.Connect type was not specified in the decoded structure")
                                        else -> throw SerializationException("DittoConfig.Connect type $type is not known by this SDK version")
                                    }
                                }
                                0 -> type = compositeDecoder.decodeStringElement(descriptor, index)
                                1 -> url = compositeDecoder.decodeStringElement(descriptor, index)
                                2 ->
                                    privateKey =
                                        compositeDecoder.decodeNullableSerializableElement(
                                            descriptor,
                                            index,
                                            String.serializer(),
                                        )
                                // Unknown keys fail decoding instead of being skipped.
                                CompositeDecoder.UNKNOWN_NAME -> throw SerializationException("DittoConfig.Connect deserialization failed due to unknown key being encountered")
                                else -> {}
                            }
                        } while (index >= 0)
                        throw SerializationException("Could not deserialize DittoConfig.Connect due to an unknown issue")
                    }
                compositeDecoder.endStructure(descriptor)
                return connect
            }

            override fun serialize(
                encoder: Encoder,
                value: Connect,
            ) {
                val compositeEncoder = encoder.beginStructure(descriptor)
                // The payload element is written before the type discriminator.
                when (value) {
                    is Server -> {
                        // Only the chosen variant's element is written, so url and private_key
                        // never appear together.
                        compositeEncoder.encodeStringElement(descriptor, 1, value.url)
                        compositeEncoder.encodeStringElement(descriptor, 0, "server")
                    }
                    is SmallPeersOnly -> {
                        // A null key is written as an explicit null element, which the decoder
                        // reads back as null at index 2.
                        compositeEncoder.encodeNullableSerializableElement(
                            descriptor,
                            2,
                            String.serializer(),
                            value.privateKey,
                        )
                        compositeEncoder.encodeStringElement(descriptor, 0, "small_peers_only")
                    }
                }
                compositeEncoder.endStructure(descriptor)
            }
        }
    }
}
