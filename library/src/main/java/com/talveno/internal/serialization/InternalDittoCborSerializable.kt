/*
 * Models a decoded CBOR data item as a sealed tree of values and converts it to and from bytes
 * through kotlinx.serialization. Callers read typed data out of a tree with three families of
 * accessors on the base class. getX throws a fatal error built by the supplied factory unless the
 * subclass overrides it. getXOrNull turns any failure into null, and requireNullableX accepts the
 * matching subclass or NullValue and throws otherwise. On write, Serializer emits scalars directly
 * and recurses through list and map serializers for containers. On read, it peeks the next byte's
 * major type and builds the matching subclass.
 */
package com.talveno.internal.serialization

import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.createFatalError
import com.talveno.internal.serialization.cbor.internal.ByteArrayOutput
import com.talveno.internal.serialization.cbor.internal.CborMajorType
import com.talveno.internal.serialization.cbor.internal.CborReader
import com.talveno.internal.serialization.cbor.internal.CborWriter
import com.talveno.internal.serialization.cbor.internal.encodeBoolean
import com.talveno.internal.serialization.cbor.internal.encodeByteString
import com.talveno.internal.serialization.cbor.internal.encodeDouble
import com.talveno.internal.serialization.cbor.internal.encodeFloat
import com.talveno.internal.serialization.cbor.internal.encodeNegative
import com.talveno.internal.serialization.cbor.internal.encodeNull
import com.talveno.internal.serialization.cbor.internal.encodePositive
import com.talveno.internal.serialization.cbor.internal.encodeString
import com.talveno.internal.serialization.cbor.internal.encodeTag
import com.talveno.internal.util.assert
import com.talveno.internal.util.assertionFailure
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Each subclass overrides only the getters its content can answer. Every other getter falls
 * through to a base implementation that throws, so calling the wrong getter is an error rather
 * than a coercion.
 */
sealed class InternalDittoCborSerializable {

    /**
     * True only for NullValue; every other subclass sets it to false.
     */
    abstract val isNull: Boolean

    /**
     * Overridden only by ByteString, so every other subclass reaches this throw.
     */
    open fun getByteArray(errorFactory: InternalDittoErrorFactory<*>): ByteArray =
        throw errorFactory.createFatalError("Could not deserialize ByteArray from $this")

    /**
     * runCatching catches every failure from getByteArray, so a wrong type and any other error
     * both give null. The same shape repeats for each OrNull accessor below.
     */
    open fun getByteArrayOrNull(errorFactory: InternalDittoErrorFactory<*>): ByteArray? =
        runCatching { getByteArray(errorFactory) }.getOrNull()

    /**
     * Unlike the OrNull form, this tolerates only NullValue: a value of any other non-matching
     * subclass still throws. For ByteString the result comes from its overridden getter. Each
     * requireNullable accessor below follows this pattern.
     */
    open fun requireNullableByteArray(errorFactory: InternalDittoErrorFactory<*>): ByteArray? =
        when (this) {
            is ByteString -> getByteArray(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize ByteArray from $this")
        }

    open fun getUByteArray(errorFactory: InternalDittoErrorFactory<*>): UByteArray =
        throw errorFactory.createFatalError("Could not deserialize UByteArray from $this")

    open fun getUByteArrayOrNull(errorFactory: InternalDittoErrorFactory<*>): UByteArray? =
        runCatching { getUByteArray(errorFactory) }.getOrNull()

    open fun requireNullableUByteArray(errorFactory: InternalDittoErrorFactory<*>): UByteArray? =
        when (this) {
            is ByteString -> getUByteArray(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize UByteArray from $this")
        }

    open fun getBoolean(errorFactory: InternalDittoErrorFactory<*>): Boolean =
        throw errorFactory.createFatalError("Could not deserialize Boolean from $this")

    open fun getBooleanOrNull(errorFactory: InternalDittoErrorFactory<*>): Boolean? =
        runCatching { getBoolean(errorFactory) }.getOrNull()

    open fun requireNullableBoolean(errorFactory: InternalDittoErrorFactory<*>): Boolean? =
        when (this) {
            is BooleanValue -> getBoolean(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Boolean from $this")
        }

    open fun getString(errorFactory: InternalDittoErrorFactory<*>): String =
        throw errorFactory.createFatalError("Could not deserialize String from $this")

    open fun getStringOrNull(errorFactory: InternalDittoErrorFactory<*>): String? =
        runCatching { getString(errorFactory) }.getOrNull()

    open fun requireNullableString(errorFactory: InternalDittoErrorFactory<*>): String? =
        when (this) {
            is Utf8String -> getString(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize String from $this")
        }

    open fun getByte(errorFactory: InternalDittoErrorFactory<*>): Byte =
        throw errorFactory.createFatalError("Could not deserialize Byte from $this")

    open fun getByteOrNull(errorFactory: InternalDittoErrorFactory<*>): Byte? =
        runCatching { getByte(errorFactory) }.getOrNull()

    /**
     * Both integer subclasses are admitted because a signed target can hold either sign. The range
     * check inside getByte can still throw, for example for an UnsignedInteger of 200, which
     * exceeds 127.
     */
    open fun requireNullableByte(errorFactory: InternalDittoErrorFactory<*>): Byte? =
        when (this) {
            is UnsignedInteger,
            is NegativeInteger -> getByte(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Byte from $this")
        }

    open fun getUByte(errorFactory: InternalDittoErrorFactory<*>): UByte =
        throw errorFactory.createFatalError("Could not deserialize UByte from $this")

    open fun getUByteOrNull(errorFactory: InternalDittoErrorFactory<*>): UByte? =
        runCatching { getUByte(errorFactory) }.getOrNull()

    /**
     * Only UnsignedInteger is admitted, so a NegativeInteger throws here. NegativeInteger has no
     * unsigned getters of its own, so getUByte on it would throw as well.
     */
    open fun requireNullableUByte(errorFactory: InternalDittoErrorFactory<*>): UByte? =
        when (this) {
            is UnsignedInteger -> getUByte(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize UByte from $this")
        }

    open fun getShort(errorFactory: InternalDittoErrorFactory<*>): Short =
        throw errorFactory.createFatalError("Could not deserialize Short from $this")

    open fun getShortOrNull(errorFactory: InternalDittoErrorFactory<*>): Short? =
        runCatching { getShort(errorFactory) }.getOrNull()

    open fun requireNullableShort(errorFactory: InternalDittoErrorFactory<*>): Short? =
        when (this) {
            is UnsignedInteger,
            is NegativeInteger -> getShort(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Short from $this")
        }

    open fun getUShort(errorFactory: InternalDittoErrorFactory<*>): UShort =
        throw errorFactory.createFatalError("Could not deserialize UShort from $this")

    open fun getUShortOrNull(errorFactory: InternalDittoErrorFactory<*>): UShort? =
        runCatching { getUShort(errorFactory) }.getOrNull()

    open fun requireNullableUShort(errorFactory: InternalDittoErrorFactory<*>): UShort? =
        when (this) {
            is UnsignedInteger -> getUShort(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize UShort from $this")
        }

    open fun getInt(errorFactory: InternalDittoErrorFactory<*>): Int =
        throw errorFactory.createFatalError("Could not deserialize Int from $this")

    open fun getIntOrNull(errorFactory: InternalDittoErrorFactory<*>): Int? =
        runCatching { getInt(errorFactory) }.getOrNull()

    open fun requireNullableInt(errorFactory: InternalDittoErrorFactory<*>): Int? =
        when (this) {
            is UnsignedInteger,
            is NegativeInteger -> getInt(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Int from $this")
        }

    open fun getUInt(errorFactory: InternalDittoErrorFactory<*>): UInt =
        throw errorFactory.createFatalError("Could not deserialize UInt from $this")

    open fun getUIntOrNull(errorFactory: InternalDittoErrorFactory<*>): UInt? =
        runCatching { getUInt(errorFactory) }.getOrNull()

    open fun requireNullableUInt(errorFactory: InternalDittoErrorFactory<*>): UInt? =
        when (this) {
            is UnsignedInteger -> getUInt(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize UInt from $this")
        }

    open fun getLong(errorFactory: InternalDittoErrorFactory<*>): Long =
        throw errorFactory.createFatalError("Could not deserialize Long from $this")

    open fun getLongOrNull(errorFactory: InternalDittoErrorFactory<*>): Long? =
        runCatching { getLong(errorFactory) }.getOrNull()

    open fun requireNullableLong(errorFactory: InternalDittoErrorFactory<*>): Long? =
        when (this) {
            is UnsignedInteger,
            is NegativeInteger -> getLong(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Long from $this")
        }

    open fun getULong(errorFactory: InternalDittoErrorFactory<*>): ULong =
        throw errorFactory.createFatalError("Could not deserialize ULong from $this")

    open fun getULongOrNull(errorFactory: InternalDittoErrorFactory<*>): ULong? =
        runCatching { getULong(errorFactory) }.getOrNull()

    open fun requireNullableULong(errorFactory: InternalDittoErrorFactory<*>): ULong? =
        when (this) {
            is UnsignedInteger -> getULong(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize ULong from $this")
        }

    open fun getFloat(errorFactory: InternalDittoErrorFactory<*>): Float =
        throw errorFactory.createFatalError("Could not deserialize Float from $this")

    open fun getFloatOrNull(errorFactory: InternalDittoErrorFactory<*>): Float? =
        runCatching { getFloat(errorFactory) }.getOrNull()

    open fun requireNullableFloat(errorFactory: InternalDittoErrorFactory<*>): Float? =
        when (this) {
            is FloatValue -> getFloat(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Float from $this")
        }

    open fun getDouble(errorFactory: InternalDittoErrorFactory<*>): Double =
        throw errorFactory.createFatalError("Could not deserialize Double from $this")

    open fun getDoubleOrNull(errorFactory: InternalDittoErrorFactory<*>): Double? =
        runCatching { getDouble(errorFactory) }.getOrNull()

    open fun requireNullableDouble(errorFactory: InternalDittoErrorFactory<*>): Double? =
        when (this) {
            is DoubleValue -> getDouble(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Double from $this")
        }

    /**
     * Containers are returned as the subclass itself, so callers keep the NullValue-returning get
     * operators of Dictionary and ArrayValue.
     */
    open fun getDictionary(errorFactory: InternalDittoErrorFactory<*>): Dictionary =
        this as? Dictionary
            ?: throw errorFactory.createFatalError("Could not deserialize Dictionary from $this")

    open fun getDictionaryOrNull(errorFactory: InternalDittoErrorFactory<*>): Dictionary? =
        runCatching { getDictionary(errorFactory) }.getOrNull()

    open fun requireNullableDictionary(errorFactory: InternalDittoErrorFactory<*>): Dictionary? =
        when (this) {
            is Dictionary -> this
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Dictionary from $this")
        }

    open fun getList(errorFactory: InternalDittoErrorFactory<*>): ArrayValue =
        this as? ArrayValue
            ?: throw errorFactory.createFatalError("Could not deserialize List from $this")

    open fun getListOrNull(errorFactory: InternalDittoErrorFactory<*>): ArrayValue? =
        runCatching { getList(errorFactory) }.getOrNull()

    open fun requireNullableList(errorFactory: InternalDittoErrorFactory<*>): ArrayValue? =
        when (this) {
            is ArrayValue -> this
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize List from $this")
        }

    open fun getTagged(errorFactory: InternalDittoErrorFactory<*>): Tagged =
        this as? Tagged
            ?: throw errorFactory.createFatalError("Could not deserialize Tagged from $this")

    open fun getTaggedOrNull(errorFactory: InternalDittoErrorFactory<*>): Tagged? =
        runCatching { getTagged(errorFactory) }.getOrNull()

    open fun requireNullableTagged(errorFactory: InternalDittoErrorFactory<*>): Tagged? =
        when (this) {
            is Tagged -> this
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Tagged from $this")
        }

    /**
     * Indexing by key on any non-Dictionary value yields NullValue rather than throwing. Chained
     * lookups such as x["a"][0] therefore never fail; they just end in NullValue.
     */
    open operator fun get(key: String): InternalDittoCborSerializable = NullValue

    /**
     * Overridden by ArrayValue, which indexes by position, and by Dictionary, which looks up an
     * integer key. Every other subclass answers NullValue.
     */
    open operator fun get(index: Int): InternalDittoCborSerializable = NullValue

    /**
     * Holds a non-negative integer from the unsigned major type. Every narrower getter checks
     * value against the target type's maximum before converting.
     */
    data class UnsignedInteger(internal val value: ULong) : InternalDittoCborSerializable() {
        override val isNull: Boolean = false

        override fun getUByte(errorFactory: InternalDittoErrorFactory<*>): UByte =
            convert<UByte>(errorFactory, 255u) { it.toUByte() }

        override fun getUShort(errorFactory: InternalDittoErrorFactory<*>): UShort =
            convert<UShort>(errorFactory, 65_535u) { it.toUShort() }

        override fun getUInt(errorFactory: InternalDittoErrorFactory<*>): UInt =
            convert<UInt>(errorFactory, UInt.MAX_VALUE.toULong()) { it.toUInt() }

        /**
         * Signed targets use their positive maximum as the ceiling: getByte on 127 gives 127, but
         * on 128 it throws, since 128 exceeds Byte.MAX_VALUE.
         */
        override fun getByte(errorFactory: InternalDittoErrorFactory<*>): Byte =
            convert<Byte>(errorFactory, Byte.MAX_VALUE.toULong()) { it.toByte() }

        override fun getShort(errorFactory: InternalDittoErrorFactory<*>): Short =
            convert<Short>(errorFactory, Short.MAX_VALUE.toULong()) { it.toShort() }

        override fun getInt(errorFactory: InternalDittoErrorFactory<*>): Int =
            convert<Int>(errorFactory, Int.MAX_VALUE.toULong()) { it.toInt() }

        /**
         * The ceiling is Long.MAX_VALUE, so values from 2^63 up to ULong.MAX_VALUE can only be
         * read through getULong.
         */
        override fun getLong(errorFactory: InternalDittoErrorFactory<*>): Long =
            convert<Long>(errorFactory, Long.MAX_VALUE.toULong()) { it.toLong() }

        /**
         * No check is needed because value already is a ULong.
         */
        override fun getULong(errorFactory: InternalDittoErrorFactory<*>): ULong = value

        override fun toString(): String = value.toString()

        /**
         * Shared range check that converts only when value <= max, so the narrowing lambda never
         * truncates. Otherwise it builds a message naming the reified target type. Example:
         * getUShort on 70000 fails because 70000 > 65535.
         */
        @Throws
        private inline fun <reified Value> convert(
            errorFactory: InternalDittoErrorFactory<*>,
            max: ULong,
            convert: (value: ULong) -> Value,
        ): Value =
            if (value <= max) {
                convert(value)
            } else {
                // simpleName can be null for anonymous or local classes. All callers here pass
                // named types, so the "N/A" fallback only applies after assertionFailure has
                // reported a broken assumption.
                val typeName: String = Value::class.simpleName ?: run {
                    assertionFailure {
                        "`simpleName` for class ${Value::class} returned `null`. Only non-anonymous classes can be used here!"
                    }
                    "N/A"
                }
                throw errorFactory.createFatalError(
                    message = "Could not deserialize $typeName from $this, because $value is greater than " +
                        "$typeName's max value ($max).",
                )
            }
    }

    /**
     * Mirrors UnsignedInteger for negative numbers but offers only signed getters. getUByte,
     * getUInt and the other unsigned getters fall through to the throwing base versions.
     */
    data class NegativeInteger(internal val value: ULong) : InternalDittoCborSerializable() {
        // value holds the magnitude; the sign is implied by the type.
        override val isNull: Boolean = false

        /** The CBOR argument: the item stands for -1 - argument. */
        internal val argument: ULong get() = value - 1u

        /**
         * The absolute value of min is the largest magnitude accepted. For Byte, min is -128, so a
         * value of 128 converts to -128 and 129 throws.
         */
        override fun getByte(errorFactory: InternalDittoErrorFactory<*>): Byte =
            convert(errorFactory, Byte.MIN_VALUE.toLong()) { it.toByte() }

        override fun getShort(errorFactory: InternalDittoErrorFactory<*>): Short =
            convert(errorFactory, Short.MIN_VALUE.toLong()) { it.toShort() }

        override fun getInt(errorFactory: InternalDittoErrorFactory<*>): Int =
            convert(errorFactory, Int.MIN_VALUE.toLong()) { it.toInt() }

        /**
         * The identity lambda suffices because convert already produces a Long.
         */
        override fun getLong(errorFactory: InternalDittoErrorFactory<*>): Long =
            convert(errorFactory, Long.MIN_VALUE) { it }

        override fun toString(): String = "-$value"

        @Throws
        private inline fun <reified Value> convert(
            errorFactory: InternalDittoErrorFactory<*>,
            min: Long,
            convert: (value: Long) -> Value,
        ): Value {
            assert(min < 0L) { "Negative integer should always work with just min" }
            // For Long.MIN_VALUE the negation overflows back to Long.MIN_VALUE. Its toULong is
            // 2^63, which is still the correct magnitude to compare against.
            val minAbsolute = (-min).toULong() // Because min is negative, and value is positive
            return if (value <= minAbsolute) {
                // Negation relies on wrapping at the Long limit: a magnitude of 2^63 becomes
                // Long.MIN_VALUE through toLong, and negating that leaves it unchanged, which is
                // the correct result. Smaller magnitudes negate normally before the narrowing
                // lambda runs.
                convert(-value.toLong())
            } else {
                val typeName: String = Value::class.simpleName ?: run {
                    assertionFailure {
                        "`simpleName` for class ${Value::class} returned `null`. Only non-anonymous classes can be used here!"
                    }
                    "N/A"
                }
                throw errorFactory.createFatalError(
                    message = "Could not deserialize $typeName from $this, because $value is less than " +
                        "$typeName's min value ($min).",
                )
            }
        }
    }

    /**
     * Wraps raw bytes. Equality and hashing are redefined below because an array property would
     * otherwise compare by reference.
     */
    data class ByteString(internal val value: UByteArray) : InternalDittoCborSerializable() {
        override val isNull: Boolean = false

        /**
         * asByteArray reinterprets the same storage rather than copying, so writes through the
         * returned array also change this value.
         */
        override fun getByteArray(errorFactory: InternalDittoErrorFactory<*>): ByteArray =
            value.asByteArray()

        override fun getUByteArray(errorFactory: InternalDittoErrorFactory<*>): UByteArray =
            value

        /**
         * Content equality lets two ByteStrings with the same bytes match each other, for instance
         * as Dictionary keys.
         */
        override fun equals(other: Any?): Boolean =
            when {
                this === other -> true
                other == null || this::class != other::class -> false
                else -> value.contentEquals((other as ByteString).value)
            }

        /**
         * Kept consistent with equals so that equal byte content hashes equally in maps and sets.
         */
        override fun hashCode(): Int = value.contentHashCode()

        override fun toString(): String = "ByteString(value=$value)"
    }

    data class Utf8String(internal val value: String) : InternalDittoCborSerializable() {
        override val isNull: Boolean = false

        override fun getString(errorFactory: InternalDittoErrorFactory<*>): String = value
    }

    /**
     * Exposes the full List interface by delegation to value, so size, iteration and similar calls
     * come straight from the wrapped list.
     */
    data class ArrayValue(internal val value: List<InternalDittoCborSerializable>) :
        InternalDittoCborSerializable(), List<InternalDittoCborSerializable> by value {
        override val isNull: Boolean = false

        /**
         * This single override serves both the List indexer and the base get operator. Any index
         * outside 0 until size, negatives included, returns NullValue instead of the
         * IndexOutOfBoundsException a list would throw.
         */
        override fun get(index: Int): InternalDittoCborSerializable =
            if (index in 0 until size) {
                value[index]
            } else {
                NullValue
            }
    }

    /**
     * Maps CBOR keys to CBOR values and exposes the Map interface by delegation. Lookups return
     * NullValue instead of null.
     */
    data class Dictionary(internal val value: Map<InternalDittoCborSerializable, InternalDittoCborSerializable>) :
        InternalDittoCborSerializable(), Map<InternalDittoCborSerializable, InternalDittoCborSerializable> by value {
        override val isNull: Boolean = false

        /**
         * Builds an empty dictionary.
         */
        constructor() : this(emptyMap())

        /**
         * Narrows Map.get to a non-null result. A missing key and a key stored with NullValue both
         * answer NullValue, so use containsKey when the difference matters.
         */
        override fun get(key: InternalDittoCborSerializable): InternalDittoCborSerializable =
            value[key] ?: NullValue

        /**
         * A String key is converted with toCbor and then looked up through the Map-based get
         * above.
         */
        override fun get(key: String): InternalDittoCborSerializable = get(key.toCbor())

        /**
         * The Int is also converted to a key, so it selects an integer key rather than a position.
         * get(0) finds only an entry whose key equals the converted 0; otherwise it returns
         * NullValue.
         */
        override fun get(index: Int): InternalDittoCborSerializable = get(index.toCbor())
    }

    /**
     * Pairs a tag number with the item it annotates. The internal constructor restricts creation
     * to the module, while tag and value stay publicly readable. No getters are overridden, so
     * callers reach the content through value.
     */
    data class Tagged internal constructor(
        val tag: ULong,
        val value: InternalDittoCborSerializable,
    ) : InternalDittoCborSerializable() {
        override val isNull: Boolean = false

        override fun toString(): String = "Tagged(tag=$tag, value=$value)"
    }

    data class BooleanValue(internal val value: Boolean) : InternalDittoCborSerializable() {
        override val isNull: Boolean = false

        override fun getBoolean(errorFactory: InternalDittoErrorFactory<*>): Boolean = value
    }

    /**
     * Singleton returned both for CBOR null and for every failed lookup through the get operators,
     * so isNull cannot tell a stored null from an absent entry.
     */
    data object NullValue : InternalDittoCborSerializable() {
        override val isNull: Boolean = true

        override fun toString(): String = "NullValue"
    }

    /**
     * Only getFloat answers here. getDouble on a FloatValue throws, because there is no widening
     * between the two subclasses.
     */
    data class FloatValue(internal val value: Float) : InternalDittoCborSerializable() {
        override val isNull: Boolean = false

        override fun getFloat(errorFactory: InternalDittoErrorFactory<*>): Float = value
    }

    /**
     * Only getDouble answers here, so getFloat on a DoubleValue throws rather than narrowing.
     */
    data class DoubleValue(internal val value: Double) : InternalDittoCborSerializable() {
        override val isNull: Boolean = false

        override fun getDouble(errorFactory: InternalDittoErrorFactory<*>): Double = value
    }

    /**
     * Works only with the project's CBOR encoder and decoder. Both entry points require CborWriter
     * or CborReader because they write to and read from the underlying byte stream directly.
     */
    object Serializer : KSerializer<InternalDittoCborSerializable> {
        /**
         * Built lazily because they take Serializer itself as their element serializer. This way
         * they are created only on first use, after descriptor has been assigned.
         */
        private val listSerializer: KSerializer<List<InternalDittoCborSerializable>> by lazy {
            ListSerializer(Serializer)
        }
        private val mapSerializer:
            KSerializer<Map<InternalDittoCborSerializable, InternalDittoCborSerializable>> by lazy {
            MapSerializer(Serializer, Serializer)
        }

        /**
         * CONTEXTUAL kind marks the shape as not fixed in advance, since one serializer covers
         * every kind of CBOR item.
         */
        @OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
        override val descriptor: SerialDescriptor =
            buildSerialDescriptor(
                "com.talveno.internal.serializer.CborSerializer",
                SerialKind.CONTEXTUAL,
            )

        /**
         * Scalars go straight to the destination bytes through the encode helpers. Containers and
         * tags recurse through encodeSerializableValue, so the writer still sees nested structure.
         */
        override fun serialize(encoder: Encoder, value: InternalDittoCborSerializable) {
            // Fails with IllegalArgumentException for any other Encoder, since the destination
            // buffer is taken from CborWriter.
            require(encoder is CborWriter)
            val destination: ByteArrayOutput = encoder.destination

            when (value) {
                is UnsignedInteger -> {
                    encodePositive(destination, value.value)
                }

                is NegativeInteger -> {
                    encodeNegative(destination, value.value)
                }

                is ByteString -> {
                    encodeByteString(destination, value.value)
                }

                is Utf8String -> {
                    encodeString(destination, value.value)
                }

                is ArrayValue -> {
                    // listSerializer hands each element back to Serializer, so arrays of any depth
                    // are written recursively; the map branch below does the same for keys and
                    // values.
                    encoder.encodeSerializableValue(listSerializer, value.value)
                }

                is Dictionary -> {
                    encoder.encodeSerializableValue(mapSerializer, value.value)
                }

                is Tagged -> {
                    // Order matters: the tag header must precede its content. The inner value is
                    // then written by a recursive call to this serializer.
                    encodeTag(destination, value.tag)
                    encoder.encodeSerializableValue(Serializer, value.value)
                }

                is BooleanValue -> {
                    encodeBoolean(destination, value.value)
                }

                is DoubleValue -> {
                    encodeDouble(destination, value.value)
                }

                is FloatValue -> {
                    encodeFloat(destination, value.value)
                }

                // NullValue is an object, so it matches by equality rather than an is check. This
                // branch completes the exhaustive when over the sealed hierarchy.
                NullValue -> {
                    encodeNull(destination)
                }
            }
        }

        /**
         * Looks at the next byte without consuming it to pick a branch. Each branch's parser call
         * then consumes the whole item, leaving the reader positioned on whatever follows.
         */
        override fun deserialize(decoder: Decoder): InternalDittoCborSerializable {
            require(decoder is CborReader)

            with(decoder.parser) {
                // A null from peek means no input remains, which is reported as a
                // SerializationException.
                val currentByte: UByte = peek()?.toUByte() ?: throw SerializationException("EOF!")
                return when (CborMajorType(currentByte)) {
                    CborMajorType.Unsigned -> UnsignedInteger(nextNumberIgnoringSign())
                    CborMajorType.Negative -> NegativeInteger(nextNumberIgnoringSign())
                    CborMajorType.ByteString -> ByteString(nextByteString().asUByteArray())
                    CborMajorType.TextString -> Utf8String(nextString())
                    // Containers are decoded through the same list and map serializers used for
                    // writing. These call back into this method for every element, key and value.
                    CborMajorType.Array -> ArrayValue(decoder.decodeSerializableValue(listSerializer))
                    CborMajorType.Map -> Dictionary(decoder.decodeSerializableValue(mapSerializer))
                    // Arguments are evaluated left to right, so the tag number is read before the
                    // tagged item is decoded.
                    CborMajorType.Tag -> Tagged(
                        nextNumberIgnoringSign(),
                        decoder.decodeSerializableValue(Serializer),
                    )

                    // Within this major type, the additional information in the same peeked byte
                    // distinguishes booleans, null, floats and unsupported simple values.
                    CborMajorType.Other -> {
                        when (val additionalInformation = CborMajorType.OtherAdditionalInformation(currentByte)) {
                            // True and False share one branch; nextBoolean consumes the item and
                            // supplies the value.
                            CborMajorType.OtherAdditionalInformation.False,
                            CborMajorType.OtherAdditionalInformation.True -> BooleanValue(nextBoolean())

                            // nextNull consumes the null item so the reader advances; only then is
                            // the shared NullValue returned.
                            CborMajorType.OtherAdditionalInformation.Null -> {
                                nextNull()
                                NullValue
                            }

                            // These simple values have no subclass to hold them, so decoding stops
                            // with the IllegalStateException thrown by error().
                            CborMajorType.OtherAdditionalInformation.Undefined,
                            CborMajorType.OtherAdditionalInformation.Reserved,
                            CborMajorType.OtherAdditionalInformation.Break,
                            CborMajorType.OtherAdditionalInformation.UnassignedLower,
                            CborMajorType.OtherAdditionalInformation.UnassignedUpper -> {
                                error("Other type $additionalInformation not supported!")
                            }

                            // Half-precision and single-precision items both become FloatValue. A
                            // half-precision input is therefore written back through encodeFloat
                            // rather than as a half-precision item.
                            CborMajorType.OtherAdditionalInformation.HalfFloat,
                            CborMajorType.OtherAdditionalInformation.Float,
                            -> FloatValue(nextFloat())

                            CborMajorType.OtherAdditionalInformation.Double -> DoubleValue(nextDouble())
                        }
                    }
                }
            }
        }
    }
}
