/*
 * Configures a CBOR binary format that encodes through a writer into a byte buffer and decodes
 * through a reader over a parser. A Cbor is made only through the companion invoke, which applies
 * a Builder block, checks it and passes three of its flags to the instance.
 */
package com.talveno.internal.serialization.cbor

import com.talveno.internal.serialization.cbor.internal.ByteArrayOutput
import com.talveno.internal.serialization.cbor.internal.CborParser
import com.talveno.internal.serialization.cbor.internal.CborReader
import com.talveno.internal.serialization.cbor.internal.CborWriter
import kotlinx.serialization.BinaryFormat
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

/**
 * CBOR (RFC 8949) format for kotlinx.serialization: classes as maps keyed by element name, lists
 * as arrays, maps as maps, always with definite lengths.
 */
public class Cbor private constructor(
    internal val encodeDefaults: Boolean,
    internal val ignoreUnknownKeys: Boolean,
    internal val alwaysUseByteString: Boolean,
) : BinaryFormat {
    /**
     * No serializers are registered here, so the module has nothing to look up.
     */
    override val serializersModule: SerializersModule = EmptySerializersModule()

    override fun <T> encodeToByteArray(serializer: SerializationStrategy<T>, value: T): ByteArray {
        val output = ByteArrayOutput()
        CborWriter(this, output).encodeSerializableValue(serializer, value)
        return output.toByteArray()
    }

    /**
     * requireEnd runs after the value is decoded, so bytes left after the first item throw instead
     * of being ignored.
     */
    override fun <T> decodeFromByteArray(deserializer: DeserializationStrategy<T>, bytes: ByteArray): T {
        val parser = CborParser(bytes)
        return CborReader(this, parser).decodeSerializableValue(deserializer)
            .also { parser.requireEnd() }
    }

    public class Builder internal constructor() {
        public var encodeDefaults: Boolean = false
        public var ignoreUnknownKeys: Boolean = false
        public var isUseDefiniteLengthEncoding: Boolean = true
        public var isAlwaysUseByteString: Boolean = false
    }

    public companion object {
        public operator fun invoke(builder: Builder.() -> Unit): Cbor =
            Builder().apply(builder).let {
                // Setting isUseDefiniteLengthEncoding to false makes require throw
                // IllegalArgumentException.
                require(it.isUseDefiniteLengthEncoding) { "Only definite-length encoding is written" }
                Cbor(it.encodeDefaults, it.ignoreUnknownKeys, it.isAlwaysUseByteString)
            }
    }
}
