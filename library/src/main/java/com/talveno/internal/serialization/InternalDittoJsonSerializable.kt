/*
 * Models a parsed JSON tree as a sealed hierarchy: a singleton NullValue, PrimitiveValue around a
 * kotlinx JsonPrimitive, StringValue for text, ObjectValue for a map and ArrayValue for a list.
 * The base class defines three accessor families for each target type. The get form throws a fatal
 * error built by the caller's InternalDittoErrorFactory, the OrNull form turns any such failure
 * into null, and the requireNullable form maps only NullValue to null. Each subclass overrides
 * just the accessors that fit its kind, so a wrong-kind read falls through to the throwing
 * default. Missing keys and indices yield NullValue, so lookups can be chained without null
 * checks.
 */
package com.talveno.internal.serialization

import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.createFatalError
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Binds the whole sealed hierarchy to the named compat serializer, so kotlinx serialization uses
 * it wherever this type appears instead of a generated one.
 */
@Serializable(InternalDittoJsonSerializableCompatSerializer::class)
sealed class InternalDittoJsonSerializable {
    // serializer() comes from the serialization plugin through the annotation above.

    open fun get(index: Int): InternalDittoJsonSerializable {
        // Only ArrayValue overrides this, so indexing into any other kind, including NullValue
        // itself, yields NullValue rather than failing; that keeps chains like
        // value.get("a").get(0) from throwing on a missing path.
        return NullValue
    }

    /**
     * Only ObjectValue overrides this; every other kind answers any key with NullValue.
     */
    open fun get(key: String): InternalDittoJsonSerializable {
        return NullValue
    }

    // region Primitives
    open fun getBoolean(errorFactory: InternalDittoErrorFactory<*>): Boolean =
        throw errorFactory.createFatalError("Could not deserialize Boolean from $this")

    /**
     * runCatching catches every Throwable from getBoolean, so a wrong kind, an unparsable
     * primitive or an error from the factory itself all become null. The factory is still asked to
     * build the error that is then discarded.
     */
    open fun getBooleanOrNull(errorFactory: InternalDittoErrorFactory<*>): Boolean? =
        runCatching { getBoolean(errorFactory) }.getOrNull()

    /**
     * Only the NullValue singleton maps to null. A PrimitiveValue wrapping JsonNull reaches
     * getBoolean, finds no boolean and throws. A StringValue holding "true" throws here because it
     * is not a PrimitiveValue.
     */
    open fun requireNullableBoolean(errorFactory: InternalDittoErrorFactory<*>): Boolean? =
        when (this) {
            is PrimitiveValue -> getBoolean(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Boolean from $this")
        }

    open fun getString(errorFactory: InternalDittoErrorFactory<*>): String =
        throw errorFactory.createFatalError("Could not deserialize String from $this")

    open fun getStringOrNull(errorFactory: InternalDittoErrorFactory<*>): String? =
        runCatching { getString(errorFactory) }.getOrNull()

    /**
     * Only StringValue carries text. A PrimitiveValue whose JSON content is a quoted string falls
     * into the else branch and throws, and getString on it also throws because PrimitiveValue does
     * not override it.
     */
    open fun requireNullableString(errorFactory: InternalDittoErrorFactory<*>): String? =
        when (this) {
            is StringValue -> getString(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize String from $this")
        }

    open fun getByte(errorFactory: InternalDittoErrorFactory<*>): Byte =
        throw errorFactory.createFatalError("Could not deserialize Byte from $this")

    open fun getByteOrNull(errorFactory: InternalDittoErrorFactory<*>): Byte? =
        runCatching { getByte(errorFactory) }.getOrNull()

    /**
     * Same shape as the other numeric require methods: PrimitiveValue delegates to its override,
     * NullValue gives null, and objects, arrays and strings throw.
     */
    open fun requireNullableByte(errorFactory: InternalDittoErrorFactory<*>): Byte? =
        when (this) {
            is PrimitiveValue -> getByte(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Byte from $this")
        }

    open fun getUByte(errorFactory: InternalDittoErrorFactory<*>): UByte =
        throw errorFactory.createFatalError("Could not deserialize UByte from $this")

    open fun getUByteOrNull(errorFactory: InternalDittoErrorFactory<*>): UByte? =
        runCatching { getUByte(errorFactory) }.getOrNull()

    open fun requireNullableUByte(errorFactory: InternalDittoErrorFactory<*>): UByte? =
        when (this) {
            is PrimitiveValue -> getUByte(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize UByte from $this")
        }

    open fun getShort(errorFactory: InternalDittoErrorFactory<*>): Short =
        throw errorFactory.createFatalError("Could not deserialize Short from $this")

    open fun getShortOrNull(errorFactory: InternalDittoErrorFactory<*>): Short? =
        runCatching { getShort(errorFactory) }.getOrNull()

    open fun requireNullableShort(errorFactory: InternalDittoErrorFactory<*>): Short? =
        when (this) {
            is PrimitiveValue -> getShort(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Short from $this")
        }

    open fun getUShort(errorFactory: InternalDittoErrorFactory<*>): UShort =
        throw errorFactory.createFatalError("Could not deserialize UShort from $this")

    open fun getUShortOrNull(errorFactory: InternalDittoErrorFactory<*>): UShort? =
        runCatching { getUShort(errorFactory) }.getOrNull()

    open fun requireNullableUShort(errorFactory: InternalDittoErrorFactory<*>): UShort? =
        when (this) {
            is PrimitiveValue -> getUShort(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize UShort from $this")
        }

    open fun getInt(errorFactory: InternalDittoErrorFactory<*>): Int =
        throw errorFactory.createFatalError("Could not deserialize Int from $this")

    open fun getIntOrNull(errorFactory: InternalDittoErrorFactory<*>): Int? =
        runCatching { getInt(errorFactory) }.getOrNull()

    open fun requireNullableInt(errorFactory: InternalDittoErrorFactory<*>): Int? =
        when (this) {
            is PrimitiveValue -> getInt(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Int from $this")
        }

    open fun getUInt(errorFactory: InternalDittoErrorFactory<*>): UInt =
        throw errorFactory.createFatalError("Could not deserialize UInt from $this")

    open fun getUIntOrNull(errorFactory: InternalDittoErrorFactory<*>): UInt? =
        runCatching { getUInt(errorFactory) }.getOrNull()

    open fun requireNullableUInt(errorFactory: InternalDittoErrorFactory<*>): UInt? =
        when (this) {
            is PrimitiveValue -> getUInt(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize UInt from $this")
        }

    open fun getLong(errorFactory: InternalDittoErrorFactory<*>): Long =
        throw errorFactory.createFatalError("Could not deserialize Long from $this")

    open fun getLongOrNull(errorFactory: InternalDittoErrorFactory<*>): Long? =
        runCatching { getLong(errorFactory) }.getOrNull()

    open fun requireNullableLong(errorFactory: InternalDittoErrorFactory<*>): Long? =
        when (this) {
            is PrimitiveValue -> getLong(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Long from $this")
        }

    open fun getULong(errorFactory: InternalDittoErrorFactory<*>): ULong =
        throw errorFactory.createFatalError("Could not deserialize ULong from $this")

    open fun getULongOrNull(errorFactory: InternalDittoErrorFactory<*>): ULong? =
        runCatching { getULong(errorFactory) }.getOrNull()

    open fun requireNullableULong(errorFactory: InternalDittoErrorFactory<*>): ULong? =
        when (this) {
            is PrimitiveValue -> getULong(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize ULong from $this")
        }

    open fun getFloat(errorFactory: InternalDittoErrorFactory<*>): Float =
        throw errorFactory.createFatalError("Could not deserialize Float from $this")

    open fun getFloatOrNull(errorFactory: InternalDittoErrorFactory<*>): Float? =
        runCatching { getFloat(errorFactory) }.getOrNull()

    open fun requireNullableFloat(errorFactory: InternalDittoErrorFactory<*>): Float? =
        when (this) {
            is PrimitiveValue -> getFloat(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Float from $this")
        }

    open fun getDouble(errorFactory: InternalDittoErrorFactory<*>): Double =
        throw errorFactory.createFatalError("Could not deserialize Double from $this")

    open fun getDoubleOrNull(errorFactory: InternalDittoErrorFactory<*>): Double? =
        runCatching { getDouble(errorFactory) }.getOrNull()

    open fun requireNullableDouble(errorFactory: InternalDittoErrorFactory<*>): Double? =
        when (this) {
            is PrimitiveValue -> getDouble(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize Double from $this")
        }

    // endregion

    // region Objects
    open fun getObject(errorFactory: InternalDittoErrorFactory<*>): ObjectValue =
        this as? ObjectValue ?: throw errorFactory.createFatalError("Could not deserialize ObjectValue from $this")

    /**
     * Returns the receiver itself when it is an ObjectValue and null for every other kind,
     * NullValue included.
     */
    open fun getObjectOrNull(errorFactory: InternalDittoErrorFactory<*>): ObjectValue? =
        runCatching { getObject(errorFactory) }.getOrNull()

    /**
     * The ObjectValue branch returns the receiver via getObject, so only NullValue produces null
     * here.
     */
    open fun requireNullableObject(errorFactory: InternalDittoErrorFactory<*>): ObjectValue? =
        when (this) {
            is ObjectValue -> getObject(errorFactory)
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize ObjectValue from $this")
        }

    /**
     * A cast rather than a conversion: a JSON array stored in any other form is rejected.
     */
    open fun getList(errorFactory: InternalDittoErrorFactory<*>): ArrayValue =
        this as? ArrayValue ?: throw errorFactory.createFatalError("Could not deserialize ArrayValue from $this")

    open fun getListOrNull(errorFactory: InternalDittoErrorFactory<*>): ArrayValue? =
        runCatching { getList(errorFactory) }.getOrNull()

    /**
     * Returns the receiver directly instead of going through getList, which gives the same result
     * for an ArrayValue.
     */
    open fun requireNullableList(errorFactory: InternalDittoErrorFactory<*>): ArrayValue? =
        when (this) {
            is ArrayValue -> this
            is NullValue -> null
            else -> throw errorFactory.createFatalError("Could not deserialize ArrayValue from $this")
        }

    // endregion

    abstract val isNull: Boolean

    /**
     * A single shared instance, so identity and equality checks against NullValue both work.
     * toString gives "null", which is how absent values appear inside the error messages.
     */
    data object NullValue : InternalDittoJsonSerializable() {
        override val isNull = true
        override fun toString(): String = "null"
    }

    /**
     * The wrapped JsonPrimitive may hold a number, a boolean, a quoted string or JsonNull. The
     * numeric and boolean overrides below read its text content through the kotlinx OrNull
     * helpers, so a quoted "42" also converts.
     */
    data class PrimitiveValue(
        internal val primitive: JsonPrimitive,
    ) : InternalDittoJsonSerializable() {
        constructor(value: Boolean) : this(JsonPrimitive(value))

        constructor(value: Int) : this(JsonPrimitive(value))

        constructor(value: Long) : this(JsonPrimitive(value))

        constructor(value: Float) : this(JsonPrimitive(value))

        constructor(value: Double) : this(JsonPrimitive(value))

        /**
         * True only for a wrapped JsonNull. Even then the object is not NullValue, so the
         * requireNullable methods still try to convert it and throw.
         */
        override val isNull: Boolean = primitive == JsonNull

        /**
         * booleanOrNull gives null for content that is not a boolean literal, such as 1, and that
         * null turns into the fatal error.
         */
        override fun getBoolean(errorFactory: InternalDittoErrorFactory<*>) =
            primitive.booleanOrNull ?: throw errorFactory.createFatalError("Could not deserialize Boolean from $this")

        /**
         * The Int is narrowed with toByte, which keeps only the low 8 bits instead of failing: 300
         * becomes 44 and 128 becomes -128. Content outside Int range or with a fraction, such as
         * 3.5, fails at intOrNull and throws.
         */
        override fun getByte(errorFactory: InternalDittoErrorFactory<*>): Byte =
            primitive.intOrNull?.toByte() ?: throw errorFactory.createFatalError("Could not deserialize Byte from $this")

        /**
         * Narrowing keeps the low 8 bits as unsigned, so -1 becomes 255 and 256 becomes 0.
         */
        override fun getUByte(errorFactory: InternalDittoErrorFactory<*>): UByte =
            primitive.intOrNull?.toUByte()
                ?: throw errorFactory.createFatalError("Could not deserialize UByte from $this")

        /**
         * toShort keeps the low 16 bits, so 70000 becomes 4464 instead of being rejected.
         */
        override fun getShort(errorFactory: InternalDittoErrorFactory<*>): Short =
            primitive.intOrNull?.toShort()
                ?: throw errorFactory.createFatalError("Could not deserialize Short from $this")

        /**
         * -1 becomes 65535 and 65536 becomes 0 after keeping the low 16 bits.
         */
        override fun getUShort(errorFactory: InternalDittoErrorFactory<*>): UShort =
            primitive.intOrNull?.toUShort()
                ?: throw errorFactory.createFatalError("Could not deserialize UShort from $this")

        /**
         * intOrNull rejects fractional text and anything beyond the Int range, so 2147483648
         * throws here even though getLong would accept it.
         */
        override fun getInt(errorFactory: InternalDittoErrorFactory<*>): Int =
            primitive.intOrNull ?: throw errorFactory.createFatalError("Could not deserialize Int from $this")

        /**
         * Parsing goes through Int first, so 3000000000 fails at intOrNull and throws even though
         * it fits a UInt. Negative values wrap instead: -1 becomes 4294967295.
         */
        override fun getUInt(errorFactory: InternalDittoErrorFactory<*>): UInt =
            primitive.intOrNull?.toUInt() ?: throw errorFactory.createFatalError("Could not deserialize UInt from $this")

        override fun getLong(errorFactory: InternalDittoErrorFactory<*>): Long =
            primitive.longOrNull ?: throw errorFactory.createFatalError("Could not deserialize Long from $this")

        /**
         * Parsing goes through Long, so values above Long.MAX_VALUE throw, and -1 becomes
         * 18446744073709551615.
         */
        override fun getULong(errorFactory: InternalDittoErrorFactory<*>): ULong =
            primitive.longOrNull?.toULong()
                ?: throw errorFactory.createFatalError("Could not deserialize ULong from $this")

        /**
         * An integer such as 5 is accepted and becomes 5.0; only non-numeric content throws.
         */
        override fun getFloat(errorFactory: InternalDittoErrorFactory<*>): Float =
            primitive.floatOrNull ?: throw errorFactory.createFatalError("Could not deserialize Float from $this")

        override fun getDouble(errorFactory: InternalDittoErrorFactory<*>): Double =
            primitive.doubleOrNull ?: throw errorFactory.createFatalError("Could not deserialize Double from $this")

        /**
         * Delegates to JsonPrimitive, which prints string content with quotes, unlike StringValue.
         */
        override fun toString(): String = primitive.toString()

        companion object {
            @JvmStatic
            fun of(value: Boolean) = PrimitiveValue(JsonPrimitive(value))

            @JvmStatic
            fun of(value: Int) = PrimitiveValue(JsonPrimitive(value))

            @JvmStatic
            fun of(value: Long) = PrimitiveValue(JsonPrimitive(value))

            @JvmStatic
            fun of(value: Float) = PrimitiveValue(JsonPrimitive(value))

            @JvmStatic
            fun of(value: Double) = PrimitiveValue(JsonPrimitive(value))
        }
    }

    data class StringValue(
        internal val value: String,
    ) : InternalDittoJsonSerializable() {
        override val isNull = false
        /**
         * The only override of getString in the hierarchy; the other kinds fall back to the
         * throwing default.
         */
        override fun getString(errorFactory: InternalDittoErrorFactory<*>): String = value
        /**
         * Returns the raw text without quotes, so a StringValue inside an ObjectValue or
         * ArrayValue prints bare in toString and error messages.
         */
        override fun toString(): String = value
    }

    /**
     * Implements Map by delegating to the wrapped map, so size, keys, iteration and containsKey
     * all read that map directly.
     */
    data class ObjectValue(
        internal val value: Map<String, InternalDittoJsonSerializable>,
    ) : InternalDittoJsonSerializable(), Map<String, InternalDittoJsonSerializable> by value {
        /**
         * Builds an object with no entries; every key lookup on it returns NullValue.
         */
        constructor() : this(emptyMap())

        override val isNull = false

        /**
         * This overrides both the base lookup and Map.get, so even map[key] through the Map
         * interface never returns null. An absent key and a key explicitly stored as NullValue
         * look the same here; containsKey tells them apart.
         */
        override fun get(key: String) = value[key] ?: NullValue

        override fun toString(): String = value.toString()

        /**
         * Hashes only the wrapped map, matching equals below so equal objects hash alike in sets
         * and map keys.
         */
        override fun hashCode(): Int = value.hashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // The type check means a plain Map with the same entries is never equal to an
            // ObjectValue, although the Map contract would compare by entries.
            if (other !is ObjectValue) return false
            if (value != other.value) return false
            return true
        }
    }

    /**
     * Implements List by delegating to the wrapped list, so size, iteration and indexOf read that
     * list directly.
     */
    data class ArrayValue(
        internal val value: List<InternalDittoJsonSerializable>,
    ) : InternalDittoJsonSerializable(), List<InternalDittoJsonSerializable> by value {
        override val isNull = false

        /**
         * Any index outside 0 until size, negatives included, gives NullValue instead of an
         * IndexOutOfBoundsException; with two elements, get(2) and get(-1) both return NullValue.
         */
        override fun get(index: Int) = if (index in value.indices) value[index] else NullValue

        override fun toString(): String = value.toString()

        /**
         * Hashes only the wrapped list, consistent with equals below.
         */
        override fun hashCode(): Int = value.hashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // As with ObjectValue, only another ArrayValue can be equal, never a plain List
            // holding the same elements.
            if (other !is ArrayValue) return false
            if (value != other.value) return false
            return true
        }
    }
}
