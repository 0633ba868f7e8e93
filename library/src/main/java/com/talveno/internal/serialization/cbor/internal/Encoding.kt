/*
 * Encodes values as CBOR items into a growable byte buffer. Every item starts with an initial
 * byte: its top three bits hold the major type ordinal, and its low five bits hold either a small
 * argument or the count of big-endian argument bytes that follow. Integers, lengths and tags go
 * through encodeHeader, while booleans, null and floats write fixed initial bytes of type Other.
 * CborMajorType decodes an initial byte back into those two parts, so the order of its entries
 * must match the bit values.
 */
package com.talveno.internal.serialization.cbor.internal

/** A growable byte buffer that CBOR items are written into. */
public class ByteArrayOutput {
    private var bytes = ByteArray(64)
    public var size: Int = 0
        private set

    public fun write(byte: Int) {
        // Doubling the array keeps appends cheap on average, and because it starts at 64 bytes,
        // size * 2 is never zero.
        if (size == bytes.size) bytes = bytes.copyOf(size * 2)
        bytes[size++] = byte.toByte()
    }

    public fun write(source: ByteArray) {
        // The array grows to double its size, or to an exact fit when the source is larger. For
        // example, 60 bytes used plus 100 incoming gives 160.
        if (size + source.size > bytes.size) bytes = bytes.copyOf(maxOf(size * 2, size + source.size))
        source.copyInto(bytes, size)
        size += source.size
    }

    public fun toByteArray(): ByteArray = bytes.copyOf(size)
}

/** The major type in the top three bits of an item's initial byte. */
public enum class CborMajorType {
    Unsigned, Negative, ByteString, TextString, Array, Map, Tag, Other;

    /** What the low five bits of an initial byte of major type [Other] select. */
    public enum class OtherAdditionalInformation {
        UnassignedLower, False, True, Null, Undefined, Reserved, HalfFloat, Float, Double, UnassignedUpper, Break;

        public companion object {
            public operator fun invoke(initialByte: UByte): OtherAdditionalInformation =
                when (val info = initialByte.toInt() and 0x1f) {
                    in 0..19 -> UnassignedLower
                    20 -> False
                    21 -> True
                    22 -> Null
                    23 -> Undefined
                    24 -> Reserved
                    25 -> HalfFloat
                    26 -> Float
                    27 -> Double
                    31 -> Break
                    else -> UnassignedUpper.also { check(info in 28..30) }
                }
        }
    }

    public companion object {
        /**
         * Shifting right by 5 leaves 0..7, which indexes the eight entries in order.
         */
        public operator fun invoke(initialByte: UByte): CborMajorType = entries[initialByte.toInt() shr 5]
    }
}

/** Writes an item header: major type and its argument in the shortest form. */
internal fun encodeHeader(output: ByteArrayOutput, majorType: CborMajorType, argument: ULong) {
    val major = majorType.ordinal shl 5
    val extraBytes = when {
        argument < 24u -> return output.write(major or argument.toInt())
        argument <= 0xffu -> 1
        argument <= 0xffffu -> 2
        argument <= 0xffffffffu -> 4
        else -> 8
    }
    // The low bits become 24, 25, 26 or 27 for 1, 2, 4 or 8 bytes. For example, 500 becomes major
    // | 25, then 0x01 0xF4.
    output.write(major or (24 + Integer.numberOfTrailingZeros(extraBytes)))
    for (shift in (extraBytes - 1) * 8 downTo 0 step 8) output.write((argument shr shift).toInt() and 0xff)
}

public fun encodePositive(output: ByteArrayOutput, value: ULong): Unit = encodeHeader(output, CborMajorType.Unsigned, value)

/** [magnitude] is the absolute value of the negative number. */
public fun encodeNegative(output: ByteArrayOutput, magnitude: ULong): Unit =
    encodeHeader(output, CborMajorType.Negative, magnitude - 1u)

internal fun encodeNumber(output: ByteArrayOutput, value: Long) {
    // Negating value + 1 avoids overflow for Long.MIN_VALUE. For example, -1 gives magnitude 1 and
    // header argument 0.
    if (value >= 0) encodePositive(output, value.toULong()) else encodeNegative(output, (-(value + 1)).toULong() + 1u)
}

public fun encodeByteString(output: ByteArrayOutput, value: UByteArray) {
    encodeHeader(output, CborMajorType.ByteString, value.size.toULong())
    output.write(value.asByteArray())
}

public fun encodeString(output: ByteArrayOutput, value: String) {
    val bytes = value.encodeToByteArray()
    // The length is the UTF-8 byte count, not the character count.
    encodeHeader(output, CborMajorType.TextString, bytes.size.toULong())
    output.write(bytes)
}

public fun encodeTag(output: ByteArrayOutput, tag: ULong): Unit = encodeHeader(output, CborMajorType.Tag, tag)

/**
 * These bytes are type Other with low bits 21 and 20, matching True and False.
 */
public fun encodeBoolean(output: ByteArrayOutput, value: Boolean): Unit = output.write(if (value) 0xf5 else 0xf4)

public fun encodeNull(output: ByteArrayOutput): Unit = output.write(0xf6)

public fun encodeFloat(output: ByteArrayOutput, value: Float) {
    // 0xfa is type Other with low bits 26 (Float), and the raw bits follow big-endian.
    output.write(0xfa)
    val bits = value.toRawBits()
    for (shift in 24 downTo 0 step 8) output.write((bits shr shift) and 0xff)
}

public fun encodeDouble(output: ByteArrayOutput, value: Double) {
    output.write(0xfb)
    val bits = value.toRawBits()
    for (shift in 56 downTo 0 step 8) output.write((bits shr shift).toInt() and 0xff)
}
