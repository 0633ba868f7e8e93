/*
 * Decodes CBOR by pairing a byte-level parser with a kotlinx decoder. CborParser keeps one read
 * position over the input, and each next call consumes one item header and its payload. In
 * beginStructure, CborReader reads an array or map length and returns a child reader that shares
 * the same parser, and so the same position. Class fields are read as text-string keys looked up
 * by element name, and ignoreUnknownKeys decides whether unknown keys are skipped or rejected.
 */
package com.talveno.internal.serialization.cbor.internal

import com.talveno.internal.serialization.cbor.Cbor
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.modules.SerializersModule

/** Reads items one by one from a byte array. */
public class CborParser internal constructor(private val bytes: ByteArray) {
    private var position = 0

    /** The next initial byte, or null at the end; nothing is consumed. */
    public fun peek(): Int? = if (position < bytes.size) bytes[position].toInt() and 0xff else null

    private fun read(): Int = peek()?.also { position++ } ?: throw SerializationException("Unexpected end of CBOR input")

    /**
     * The initial byte's low five bits are the argument when below 24. For 24 to 27 they say how
     * many following bytes hold it: 1 shl (info - 24) gives 1, 2, 4 or 8. For example 0x19 0x01
     * 0xf4 has info 25, reads two bytes and returns 500. A differing expected major type throws
     * before any argument byte is read.
     */
    private fun header(expected: CborMajorType?): Pair<CborMajorType, ULong> {
        val initial = read()
        val major = CborMajorType(initial.toUByte())
        if (expected != null && major != expected) throw SerializationException("Expected $expected, found $major (0x${initial.toString(16)})")
        val info = initial and 0x1f
        val argument = when {
            info < 24 -> info.toULong()
            info <= 27 -> {
                var value = 0uL
                repeat(1 shl (info - 24)) { value = (value shl 8) or read().toULong() }
                value
            }
            else -> throw SerializationException("Indefinite or reserved length (0x${initial.toString(16)}) is not supported")
        }
        return major to argument
    }

    /** The number's magnitude: a negative item gives its absolute value. */
    public fun nextNumberIgnoringSign(): ULong {
        val (major, argument) = header(null)
        // A negative item stores n for the value -1 - n, so its magnitude is n + 1: 0x20 has
        // argument 0 and gives 1.
        return if (major == CborMajorType.Negative) argument + 1u else argument
    }

    internal fun nextLong(): Long {
        val (major, argument) = header(null)
        return when (major) {
            CborMajorType.Unsigned -> argument.toLong()
            // 0x38 0x63 has argument 99 and gives -1 - 99 = -100.
            CborMajorType.Negative -> -1 - argument.toLong()
            else -> throw SerializationException("Expected a number, found $major")
        }
    }

    private fun nextBytes(major: CborMajorType): ByteArray {
        val length = header(major).second.toInt()
        // The length is checked against the remaining input before copying, and position moves
        // past the payload only after the copy.
        if (position + length > bytes.size) throw SerializationException("Unexpected end of CBOR input")
        return bytes.copyOfRange(position, position + length).also { position += length }
    }

    public fun nextByteString(): ByteArray = nextBytes(CborMajorType.ByteString)

    public fun nextString(): String = nextBytes(CborMajorType.TextString).decodeToString()

    internal fun nextLength(major: CborMajorType): Int = header(major).second.toInt()

    public fun nextBoolean(): Boolean = when (read()) {
        0xf4 -> false
        0xf5 -> true
        else -> throw SerializationException("Expected a boolean")
    }

    public fun nextNull() {
        // Both the null and the undefined simple values are accepted.
        if (read() !in 0xf6..0xf7) throw SerializationException("Expected null")
    }

    public fun nextDouble(): Double = when (read()) {
        0xf9 -> halfToFloat((read() shl 8) or read()).toDouble()
        0xfa -> Float.fromBits(readBits(4).toInt()).toDouble()
        0xfb -> Double.fromBits(readBits(8))
        else -> throw SerializationException("Expected a floating-point number")
    }

    public fun nextFloat(): Float = nextDouble().toFloat()

    private fun readBits(count: Int): Long {
        var value = 0L
        repeat(count) { value = (value shl 8) or read().toLong() }
        return value
    }

    /**
     * A half has a 5-bit exponent and a 10-bit mantissa, and a normal value is (mantissa + 1024)
     * times 2^(exponent - 25). For example 0x3c00 has exponent 15 and mantissa 0, giving 1024 *
     * 2^-10 = 1.0. Exponent 0 scales the mantissa by 2^-24, and exponent 31 means infinity or NaN.
     */
    private fun halfToFloat(half: Int): Float {
        val exponent = (half shr 10) and 0x1f
        val mantissa = half and 0x3ff
        val magnitude = when (exponent) {
            0 -> mantissa * Math.pow(2.0, -24.0)
            31 -> if (mantissa == 0) Double.POSITIVE_INFINITY else Double.NaN
            else -> (mantissa + 1024) * Math.pow(2.0, exponent - 25.0)
        }
        return (if (half and 0x8000 != 0) -magnitude else magnitude).toFloat()
    }

    /** Skips one whole item, with everything nested in it. */
    internal fun skipItem() {
        val initial = peek() ?: throw SerializationException("Unexpected end of CBOR input")
        // Containers recurse once per element, and maps double their count to cover keys and
        // values. A tag skips its number and then the tagged item. In the last major type, floats
        // consume their 2, 4 or 8 bytes through nextDouble and any other value only its initial
        // byte. Integers consume just their header.
        when (CborMajorType(initial.toUByte())) {
            CborMajorType.ByteString -> nextByteString()
            CborMajorType.TextString -> nextString()
            CborMajorType.Array -> repeat(nextLength(CborMajorType.Array)) { skipItem() }
            CborMajorType.Map -> repeat(nextLength(CborMajorType.Map) * 2) { skipItem() }
            CborMajorType.Tag -> { nextNumberIgnoringSign(); skipItem() }
            CborMajorType.Other -> if (initial in 0xf9..0xfb) nextDouble() else read()
            else -> nextNumberIgnoringSign()
        }
    }

    internal fun requireEnd() {
        if (position != bytes.size) throw SerializationException("${bytes.size - position} bytes left after the CBOR item")
    }
}

/** Reads one item, or the elements of a structure, through [parser]. */
public class CborReader internal constructor(
    private val cbor: Cbor,
    public val parser: CborParser,
    private val descriptor: SerialDescriptor? = null,
    private val size: Int = 0,
) : AbstractDecoder() {
    override val serializersModule: SerializersModule get() = cbor.serializersModule

    /**
     * Counts the entries decodeElementIndex has consumed, against size.
     */
    private var index = 0

    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder {
        val size = if (descriptor.kind == StructureKind.LIST) {
            parser.nextLength(CborMajorType.Array)
        } else {
            // A map's pair count is doubled because the map serializer reads keys and values as
            // separate elements, while a class keeps one entry per key-value pair.
            parser.nextLength(CborMajorType.Map).let { if (descriptor.kind == StructureKind.MAP) it * 2 else it }
        }
        return CborReader(cbor, parser, descriptor, size)
    }

    override fun endStructure(descriptor: SerialDescriptor) = Unit

    /**
     * Halves the doubled map size back to the number of entries.
     */
    override fun decodeCollectionSize(descriptor: SerialDescriptor): Int =
        if (descriptor.kind == StructureKind.MAP) size / 2 else size

    override fun decodeElementIndex(descriptor: SerialDescriptor): Int {
        while (index < size) {
            // Lists and maps return consecutive positions. For a class the key string is read here
            // and the caller then reads its value.
            val position = index++
            if (descriptor.kind == StructureKind.LIST || descriptor.kind == StructureKind.MAP) return position
            val name = parser.nextString()
            val elementIndex = descriptor.getElementIndex(name)
            if (elementIndex != CompositeDecoder.UNKNOWN_NAME) return elementIndex
            if (!cbor.ignoreUnknownKeys) throw SerializationException("Unknown key '$name' for ${descriptor.serialName}")
            // The unknown key's value is skipped so the next loop turn starts at a key.
            parser.skipItem()
        }
        return CompositeDecoder.DECODE_DONE
    }

    /**
     * A byte array is read straight from a byte string when the next item is one, and otherwise
     * takes the usual element-by-element path.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T =
        if (deserializer.descriptor == ByteArraySerializer().descriptor &&
            parser.peek()?.let { CborMajorType(it.toUByte()) } == CborMajorType.ByteString
        ) {
            parser.nextByteString() as T
        } else {
            super.decodeSerializableValue(deserializer)
        }

    /**
     * At the end of input peek gives null, which counts as not null, so the read that follows
     * throws the end-of-input error.
     */
    override fun decodeNotNullMark(): Boolean = parser.peek() !in 0xf6..0xf7

    override fun decodeNull(): Nothing? = parser.nextNull().let { null }
    override fun decodeBoolean(): Boolean = parser.nextBoolean()
    override fun decodeByte(): Byte = parser.nextLong().toByte()
    override fun decodeShort(): Short = parser.nextLong().toShort()
    override fun decodeInt(): Int = parser.nextLong().toInt()
    override fun decodeLong(): Long = parser.nextLong()
    override fun decodeFloat(): Float = parser.nextFloat()
    override fun decodeDouble(): Double = parser.nextDouble()
    override fun decodeChar(): Char = parser.nextLong().toInt().toChar()
    override fun decodeString(): String = parser.nextString()
    /**
     * Enums are matched by their element name.
     */
    override fun decodeEnum(enumDescriptor: SerialDescriptor): Int = enumDescriptor.getElementIndex(parser.nextString())
}
