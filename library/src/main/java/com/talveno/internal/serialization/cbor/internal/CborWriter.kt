/*
 * Encodes kotlinx values to CBOR by giving each structure a child writer with its own buffer and a
 * link to its parent. The child counts elements as they are written. In endStructure it writes the
 * array or map header with that count into the parent's buffer, followed by its gathered bytes, so
 * every length is known before it is written. Class fields are written as name-value pairs.
 */
package com.talveno.internal.serialization.cbor.internal

import com.talveno.internal.serialization.cbor.Cbor
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.modules.SerializersModule

/**
 * Writes one item into [destination]. A structure is gathered in its own buffer and written with
 * its definite length when it ends.
 */
public class CborWriter internal constructor(
    private val cbor: Cbor,
    public val destination: ByteArrayOutput,
    private val parent: CborWriter? = null,
    private val kind: SerialKind? = null,
) : AbstractEncoder() {
    override val serializersModule: SerializersModule get() = cbor.serializersModule

    /**
     * Counts the elements begun in this structure. In a map each key and each value counts once.
     */
    private var elements = 0

    /**
     * A field equal to its default is written only when encodeDefaults is set.
     */
    override fun shouldEncodeElementDefault(descriptor: SerialDescriptor, index: Int): Boolean = cbor.encodeDefaults

    override fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder =
        CborWriter(cbor, ByteArrayOutput(), this, descriptor.kind)

    override fun endStructure(descriptor: SerialDescriptor) {
        // Only child writers made by beginStructure have a parent, and endStructure is called on
        // those.
        val target = checkNotNull(parent).destination
        // A map with two entries counts four elements and gets a header of 2, while a class with
        // three written fields gets 3.
        if (kind == StructureKind.LIST) {
            encodeHeader(target, CborMajorType.Array, elements.toULong())
        } else {
            // Maps count keys and values as separate elements; classes count key-value pairs.
            encodeHeader(target, CborMajorType.Map, (if (kind == StructureKind.MAP) elements / 2 else elements).toULong())
        }
        // The child's bytes follow the header, so the header always comes before its contents.
        target.write(destination.toByteArray())
    }

    override fun encodeElement(descriptor: SerialDescriptor, index: Int): Boolean {
        elements++
        if (kind != StructureKind.LIST && kind != StructureKind.MAP) encodeString(destination, descriptor.getElementName(index))
        return true
    }

    override fun <T> encodeSerializableValue(serializer: SerializationStrategy<T>, value: T) {
        // With alwaysUseByteString a ByteArray becomes one byte string. Otherwise it is encoded
        // element by element as a list of numbers.
        if (cbor.alwaysUseByteString && serializer.descriptor == ByteArraySerializer().descriptor) {
            encodeByteString(destination, (value as ByteArray).asUByteArray())
        } else {
            super.encodeSerializableValue(serializer, value)
        }
    }

    override fun encodeNull(): Unit = encodeNull(destination)
    override fun encodeBoolean(value: Boolean): Unit = encodeBoolean(destination, value)
    override fun encodeByte(value: Byte): Unit = encodeNumber(destination, value.toLong())
    override fun encodeShort(value: Short): Unit = encodeNumber(destination, value.toLong())
    override fun encodeInt(value: Int): Unit = encodeNumber(destination, value.toLong())
    override fun encodeLong(value: Long): Unit = encodeNumber(destination, value)
    override fun encodeFloat(value: Float): Unit = encodeFloat(destination, value)
    override fun encodeDouble(value: Double): Unit = encodeDouble(destination, value)
    /**
     * A char is written as its code number, which decodeChar reads back.
     */
    override fun encodeChar(value: Char): Unit = encodeNumber(destination, value.code.toLong())
    override fun encodeString(value: String): Unit = encodeString(destination, value)
    /**
     * An enum is written by name, which decodeEnum looks up again.
     */
    override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int): Unit =
        encodeString(destination, enumDescriptor.getElementName(index))
}
