/*
 * Converts Kotlin values to and from two tree models, InternalDittoJsonSerializable and
 * InternalDittoCborSerializable, and wraps kotlinx.serialization so that byte and string payloads
 * pass through one shared JSON or CBOR configuration. JSON goes from bytes to a String, then to a
 * JsonElement, then to the tree, and encoding runs the same path in reverse. CBOR trees go through
 * InternalDittoCborSerializable.Serializer, while typed payloads use their generated serializers.
 * The typed helpers near the end catch failures and rethrow them through the caller's
 * InternalDittoErrorFactory. Some raise a recoverable error with a specific reason, and others
 * raise a fatal error that includes the hex of the input bytes. The cborConfig and jsonConfig
 * values are shared state: every helper here reads them, so changing a flag affects every payload.
 */
package com.talveno.internal.serialization

import com.talveno.dittoffi.DittoCrdtType
import com.talveno.internal.InternalDittoAttachment
import com.talveno.internal.InternalDittoAttachmentToken
import com.talveno.internal.InternalDittoConfig
import com.talveno.internal.InternalDittoDiff
import com.talveno.internal.InternalDittoDiskUsageItem
import com.talveno.internal.InternalDittoTransactionInfo
import com.talveno.internal.base64Decode
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.error.createFatalError
import com.talveno.internal.serialization.cbor.Cbor
import com.talveno.internal.transports.InternalDittoTransportConfig
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.UByte
import kotlin.UByteArray
import kotlin.UInt
import kotlin.ULong
import kotlin.jvm.JvmName
import kotlin.text.toHexString

/**
 * Decodes the bytes as UTF-8 with decodeToString, which replaces malformed sequences instead of
 * throwing, and then parses the text. Malformed JSON surfaces as the parser's exception, not as a
 * Ditto error.
 */
@JvmName("decodeSerializableFromJSONBytes")
public fun decodeSerializableFromJSONBytes(jsonBytes: ByteArray): InternalDittoJsonSerializable =
    decodeSerializableFromJSONString(jsonBytes.decodeToString())

internal fun decodeSerializableFromJSONString(jsonString: String): InternalDittoJsonSerializable =
    jsonConfig.decodeSerializableFromString(jsonString)

private fun Json.decodeSerializableFromString(string: String): InternalDittoJsonSerializable =
    decodeFromString(JsonElement.serializer(), string).toInternalDittoJsonSerializable()

/**
 * Only quoted JSON strings become StringValue. Numbers and booleans keep their original
 * JsonPrimitive inside PrimitiveValue, so their number text is never reparsed or reformatted.
 */
public fun JsonElement.toInternalDittoJsonSerializable(): InternalDittoJsonSerializable = when (this) {
    is JsonArray -> InternalDittoJsonSerializable.ArrayValue(value = map { it.toInternalDittoJsonSerializable() })

    is JsonObject -> InternalDittoJsonSerializable.ObjectValue(value = mapValues {
        // mapValues keeps the object's key iteration order and converts nested values recursively.
        it.value.toInternalDittoJsonSerializable()
    })

    // This must come before the JsonPrimitive branch because JsonNull is itself a JsonPrimitive
    // with isString false, so it would otherwise become a PrimitiveValue.
    JsonNull -> InternalDittoJsonSerializable.NullValue

    is JsonPrimitive -> if (isString) {
        // content is the unquoted text, so the JSON "abc" becomes StringValue("abc").
        InternalDittoJsonSerializable.StringValue(value = content)
    } else {
        // For example, 42 and true reach this branch and keep their JsonPrimitive unchanged.
        InternalDittoJsonSerializable.PrimitiveValue(primitive = this)
    }
}

public fun encodeSerializableToJSONBytes(serializable: InternalDittoJsonSerializable): ByteArray =
    encodeSerializableToJSONString(serializable).encodeToByteArray()

/**
 * This is the inverse of decodeSerializableFromJSONString. It builds a JsonElement tree first and
 * then prints it with jsonConfig.
 */
public fun encodeSerializableToJSONString(serializable: InternalDittoJsonSerializable): String =
    jsonConfig.encodeSerializableToString(serializable)

private fun Json.encodeSerializableToString(serializable: InternalDittoJsonSerializable): String =
    encodeToString(JsonElement.serializer(), serializable.toJsonElement())

/**
 * A StringValue becomes a quoted string primitive, and a PrimitiveValue returns its stored
 * primitive as is. A decode followed by an encode therefore reproduces the same value kinds.
 */
public fun InternalDittoJsonSerializable.toJsonElement(): JsonElement = when (this) {
    is InternalDittoJsonSerializable.StringValue -> JsonPrimitive(value)
    is InternalDittoJsonSerializable.PrimitiveValue -> primitive
    is InternalDittoJsonSerializable.ArrayValue -> JsonArray(value.map { it.toJsonElement() })
    is InternalDittoJsonSerializable.ObjectValue -> JsonObject(value.mapValues { it.value.toJsonElement() })
    InternalDittoJsonSerializable.NullValue -> JsonNull
}

@JvmName("booleanToJson")
public fun Boolean.toJson(): InternalDittoJsonSerializable.PrimitiveValue = InternalDittoJsonSerializable.PrimitiveValue(this)

@JvmName("intToJson")
public fun Int.toJson(): InternalDittoJsonSerializable.PrimitiveValue = InternalDittoJsonSerializable.PrimitiveValue(this)

@JvmName("longToJson")
public fun Long.toJson(): InternalDittoJsonSerializable.PrimitiveValue = InternalDittoJsonSerializable.PrimitiveValue(this)

@JvmName("floatToJson")
public fun Float.toJson(): InternalDittoJsonSerializable.PrimitiveValue = InternalDittoJsonSerializable.PrimitiveValue(this)

@JvmName("doubleToJson")
public fun Double.toJson(): InternalDittoJsonSerializable.PrimitiveValue = InternalDittoJsonSerializable.PrimitiveValue(this)

/**
 * A Char becomes a one-character string, not its numeric code.
 */
@JvmName("charToJson")
public fun Char.toJson(): InternalDittoJsonSerializable.StringValue = InternalDittoJsonSerializable.StringValue(this.toString())

/**
 * Byte and Short are widened to Int, so -3 as a Byte is stored as the Int -3.
 */
@JvmName("byteToJson")
public fun Byte.toJson(): InternalDittoJsonSerializable.PrimitiveValue = InternalDittoJsonSerializable.PrimitiveValue(toInt())

@JvmName("shortToJson")
public fun Short.toJson(): InternalDittoJsonSerializable.PrimitiveValue = InternalDittoJsonSerializable.PrimitiveValue(toInt())

public fun String.toJson(): InternalDittoJsonSerializable.StringValue = InternalDittoJsonSerializable.StringValue(this)

/**
 * The map overloads differ only in generic arguments, which erase to the same JVM signature. Each
 * therefore needs a distinct JvmName to compile.
 */
@JvmName("map_String_String_toJson")
public fun Map<String, String>.toJson(): InternalDittoJsonSerializable.ObjectValue = mapValues { it.value.toJson() }.toJson()

@JvmName("map_String_Int_toJson")
public fun Map<String, Int>.toJson(): InternalDittoJsonSerializable.ObjectValue = mapValues { it.value.toJson() }.toJson()

@JvmName("map_String_Long_toJson")
public fun Map<String, Long>.toJson(): InternalDittoJsonSerializable.ObjectValue = mapValues { it.value.toJson() }.toJson()

@JvmName("map_String_Float_toJson")
public fun Map<String, Float>.toJson(): InternalDittoJsonSerializable.ObjectValue = mapValues { it.value.toJson() }.toJson()

@JvmName("map_String_Double_toJson")
public fun Map<String, Double>.toJson(): InternalDittoJsonSerializable.ObjectValue = mapValues { it.value.toJson() }.toJson()

@JvmName("map_String_Serializable_toJson")
public fun Map<String, InternalDittoJsonSerializable>.toJson(): InternalDittoJsonSerializable.ObjectValue =
    InternalDittoJsonSerializable.ObjectValue(this)

/**
 * Enums are written by name, not ordinal, so renaming a constant changes the output.
 */
@JvmName("enumToJson")
public fun Enum<*>.toJson(): InternalDittoJsonSerializable.StringValue = InternalDittoJsonSerializable.StringValue(name)

// Unsigned types

@JvmName("ubyteToJson")
public fun UByte.toJson(): InternalDittoJsonSerializable.PrimitiveValue =
    InternalDittoJsonSerializable.PrimitiveValue(toInt().and(255))

/**
 * Masking the Long with 0xFFFFFFFF keeps the full unsigned range. For example, 4_000_000_000u
 * becomes 4000000000, not a negative Int.
 */
@JvmName("uintToJson")
public fun UInt.toJson(): InternalDittoJsonSerializable.PrimitiveValue =
    InternalDittoJsonSerializable.PrimitiveValue(toLong().and(0xFFFFFFFFL))

// Collections

@JvmName("list_Serializable_toJson")
public fun List<InternalDittoJsonSerializable>.toJson(): InternalDittoJsonSerializable.ArrayValue =
    InternalDittoJsonSerializable.ArrayValue(this)

/**
 * Dispatch for untyped values. Maps and lists recurse through the public toJsonOrThrow overloads,
 * and arrays and sets become arrays in iteration order. null becomes NullValue. Any other type,
 * such as ULong, ByteArray or an arbitrary object, throws IllegalArgumentException naming the
 * value and its class.
 */
private fun Any?.toJsonOrThrow(): InternalDittoJsonSerializable = when (this) {
    is Boolean -> toJson()
    is Int -> toJson()
    is Long -> toJson()
    is Float -> toJson()
    is Double -> toJson()
    is Short -> toJson()
    is Byte -> toJson()
    is Char -> toJson()
    is String -> toJson()
    is Enum<*> -> toJson()
    is UByte -> toJson()
    is UInt -> toJson()
    is Map<*, *> -> toJsonOrThrow()
    is List<*> -> toJsonOrThrow()
    is Array<*> -> InternalDittoJsonSerializable.ArrayValue(map { it.toJsonOrThrow() })
    is Set<*> -> InternalDittoJsonSerializable.ArrayValue(map { it.toJsonOrThrow() })
    // This null case only matches a null element or a null map value. The public overloads all
    // take non-null receivers.
    null -> InternalDittoJsonSerializable.NullValue
    else -> throw IllegalArgumentException("Cannot convert $this of type ${this::class.qualifiedName} to json")
}

/**
 * Only maps whose keys are all Strings are accepted. A null or non-String key throws
 * IllegalArgumentException, and values are converted recursively.
 */
@JvmName("map_Any_Any_toJson")
public fun Map<*, *>.toJsonOrThrow(): InternalDittoJsonSerializable.ObjectValue {
    // associate checks every key before any value is converted, so a bad key is reported before
    // any bad value.
    val stringKeyedMap = entries.associate {
        val key = it.key as? String ?: throw IllegalArgumentException(
            "Found non-String key ${it.key} of type ${it.key?.let { k -> k::class.qualifiedName } ?: "null"}"
        )
        key to it.value
    }
    return InternalDittoJsonSerializable.ObjectValue(stringKeyedMap.mapValues { it.value.toJsonOrThrow() })
}

@JvmName("list_Any_toJson")
public fun List<*>.toJsonOrThrow(): InternalDittoJsonSerializable.ArrayValue =
    InternalDittoJsonSerializable.ArrayValue(map { it.toJsonOrThrow() })

@JvmName("set_Any_toJson")
public fun Set<*>.toJsonOrThrow(): InternalDittoJsonSerializable.ArrayValue =
    InternalDittoJsonSerializable.ArrayValue(map { it.toJsonOrThrow() })

@JvmName("array_Any_toJson")
public fun Array<*>.toJsonOrThrow(): InternalDittoJsonSerializable.ArrayValue =
    InternalDittoJsonSerializable.ArrayValue(map { it.toJsonOrThrow() })

/**
 * An attachment is written as its token dictionary, which is the same form attachment() reads
 * back.
 */
public fun InternalDittoAttachment<*>.toInternalDittoCborSerializable(): InternalDittoCborSerializable =
    toAttachmentToken().toInternalDittoCborSerializable()

internal fun InternalDittoAttachment<*>.toAttachmentToken(): InternalDittoAttachmentToken =
    InternalDittoAttachmentToken(
        idBytes,
        len,
        metadata
    )

/**
 * Writes the underscore-prefixed layout with a fixed internal type key whose value is
 * DittoCrdtType.Attachment.value. metadata is inserted as is because it is already a CBOR value.
 */
internal fun InternalDittoAttachmentToken.toInternalDittoCborSerializable(): InternalDittoCborSerializable.Dictionary =
    InternalDittoCborSerializable.Dictionary(
        mapOf(
            "_ditto_internal_type_jkb12973t4b".toCbor() to DittoCrdtType.Attachment.value.toCbor(),
            "_id".toCbor() to idBytes.toCbor(),
            "_len".toCbor() to len.toCbor(),
            "_meta".toCbor() to metadata
        )
    )

/**
 * runCatching swallows every Throwable from attachment(), including the fatal error for
 * non-dictionaries and any getter failure, and returns null.
 */
public fun InternalDittoCborSerializable.attachmentOrNull(
    errorFactory: InternalDittoErrorFactory<*>
): InternalDittoAttachmentToken? = runCatching { attachment(errorFactory) }.getOrNull()

// Tokens come either with plain keys and a base64 id, or with underscore-prefixed keys and raw id bytes.
public fun InternalDittoCborSerializable.attachment(
    errorFactory: InternalDittoErrorFactory<*>
): InternalDittoAttachmentToken = if (this is InternalDittoCborSerializable.Dictionary) {
    // The presence of the plain "id" key alone picks the branch. A dictionary holding both "id"
    // and "_id" is read with the plain keys.
    if (keys.contains("id".toCbor())) {
        // In this layout the id is a base64 string decoded to bytes, and the length and metadata
        // use the unprefixed keys.
        InternalDittoAttachmentToken(
            base64Decode(this["id".toCbor()].getString(errorFactory)),
            this["len".toCbor()].getULong(errorFactory),
            this["metadata".toCbor()].getDictionary(errorFactory)
        )
    } else {
        // This layout is the one toInternalDittoCborSerializable writes, with the id already
        // stored as a byte string.
        InternalDittoAttachmentToken(
            this["_id".toCbor()].getUByteArray(errorFactory),
            this["_len".toCbor()].getULong(errorFactory),
            this["_meta".toCbor()].getDictionary(errorFactory)
        )
    }
} else {
    // Any non-dictionary value, such as a string or an array, raises a fatal error here.
    throw errorFactory.createFatalError("$this is not a dictionary, therefore can't be converted to an attachment token!"
    )
}

// String

@JvmName("stringToCbor")
public fun String.toCbor(): InternalDittoCborSerializable.Utf8String = InternalDittoCborSerializable.Utf8String(this)

// Signed

@JvmName("byteToCbor")
public fun Byte.toCbor(): InternalDittoCborSerializable = if (this >= 0) {
    // The sign selects the CBOR kind. Non-negative values become UnsignedInteger, and negative
    // values become NegativeInteger holding their magnitude. Widening to Int first means -128
    // yields 128 without overflow.
    InternalDittoCborSerializable.UnsignedInteger(toULong())
} else {
    InternalDittoCborSerializable.NegativeInteger((-1 * this.toInt()).toULong())
}

@JvmName("shortToCbor")
public fun Short.toCbor(): InternalDittoCborSerializable = if (this >= 0) {
    InternalDittoCborSerializable.UnsignedInteger(toULong())
} else {
    InternalDittoCborSerializable.NegativeInteger((-1 * this.toInt()).toULong())
}

/**
 * The same split applies. Int is widened to Long so that Int.MIN_VALUE gives 2147483648.
 */
@JvmName("intToCbor")
public fun Int.toCbor(): InternalDittoCborSerializable = if (this >= 0) {
    InternalDittoCborSerializable.UnsignedInteger(toULong())
} else {
    InternalDittoCborSerializable.NegativeInteger((-1 * this.toLong()).toULong())
}

/**
 * For example, -42L becomes NegativeInteger(42). For Long.MIN_VALUE the product wraps back to
 * Long.MIN_VALUE, and toULong reads it as 2^63, which is the correct magnitude.
 */
@JvmName("longToCbor")
public fun Long.toCbor(): InternalDittoCborSerializable = if (this >= 0) {
    InternalDittoCborSerializable.UnsignedInteger(toULong())
} else {
    InternalDittoCborSerializable.NegativeInteger((-1 * this).toULong())
}

// Unsigned

@JvmName("uintToCbor")
public fun UInt.toCbor(): InternalDittoCborSerializable.UnsignedInteger = toLong().and(0xFFFFFFFFL).toULong().toCbor()

/**
 * ULong needs no sign handling and is wrapped directly.
 */
@JvmName("ulongToCbor")
public fun ULong.toCbor(): InternalDittoCborSerializable.UnsignedInteger =
    InternalDittoCborSerializable.UnsignedInteger(this)

// Float

@JvmName("floatToCbor")
public fun Float.toCbor(): InternalDittoCborSerializable.FloatValue = InternalDittoCborSerializable.FloatValue(value = this)

/**
 * Floats and doubles stay distinct as FloatValue and DoubleValue, and neither is widened to the
 * other.
 */
@JvmName("doubleToCbor")
public fun Double.toCbor(): InternalDittoCborSerializable.DoubleValue = InternalDittoCborSerializable.DoubleValue(value = this)

// Boolean

@JvmName("booleanToCbor")
public fun Boolean.toCbor(): InternalDittoCborSerializable.BooleanValue = InternalDittoCborSerializable.BooleanValue(value = this)

// Enum

@JvmName("enumToCbor")
public fun Enum<*>.toCbor(): InternalDittoCborSerializable.Utf8String = name.toCbor()

// ByteArray

@JvmName("byteArrayToCbor")
public fun ByteArray.toCbor(): InternalDittoCborSerializable.ByteString =
    InternalDittoCborSerializable.ByteString(value = this.asUByteArray())

/**
 * Unsigned bytes are wrapped directly. ByteArray.toCbor above first reinterprets the signed bytes
 * through asUByteArray, which is a view over the same storage.
 */
@JvmName("ubyteArrayToCbor")
public fun UByteArray.toCbor(): InternalDittoCborSerializable.ByteString = InternalDittoCborSerializable.ByteString(value = this)

// Map

@JvmName("map_String_String_toCbor")
public fun Map<String, String>.toCbor(): InternalDittoCborSerializable.Dictionary = mapValues {
    // The values become Utf8String here, and the String-keyed overload then converts the keys.
    it.value.toCbor()
}.toCbor()

/**
 * Each String key becomes a Utf8String key, and the values are kept unchanged.
 */
@JvmName("map_String_Serializable_toCbor")
public fun Map<String, InternalDittoCborSerializable>.toCbor(): InternalDittoCborSerializable.Dictionary =
    InternalDittoCborSerializable.Dictionary(mapKeys { it.key.toCbor() })

@JvmName("map_Serializable_Serializable_toCbor")
public fun Map<InternalDittoCborSerializable, InternalDittoCborSerializable>.toCbor(): InternalDittoCborSerializable.Dictionary =
    InternalDittoCborSerializable.Dictionary(this)

// List

@JvmName("list_Serializable_toCbor")
public fun List<InternalDittoCborSerializable>.toCbor(): InternalDittoCborSerializable.ArrayValue =
    InternalDittoCborSerializable.ArrayValue(this)

/**
 * The array is copied into a List, so later writes to the array do not reach the result.
 */
@JvmName("array_Serializable_toCbor")
public fun Array<InternalDittoCborSerializable>.toCbor(): InternalDittoCborSerializable.ArrayValue =
    InternalDittoCborSerializable.ArrayValue(this.toList())

@JvmName("ubyteToCbor")
public fun UByte.toCbor(): InternalDittoCborSerializable.UnsignedInteger =
    InternalDittoCborSerializable.UnsignedInteger(toULong().and(0xFFu))

/**
 * A Char becomes a one-character Utf8String, matching Char.toJson.
 */
@JvmName("charToCbor")
public fun Char.toCbor(): InternalDittoCborSerializable.Utf8String = toString().toCbor()

/**
 * Dispatch for untyped values. Unlike the JSON version, it also accepts ULong, ByteArray and
 * UByteArray. Existing CBOR nodes are returned unchanged, and attachments become token
 * dictionaries. Collections recurse, and any other type throws IllegalArgumentException.
 */
private fun Any?.toCborOrThrow(): InternalDittoCborSerializable = when (this) {
    is String -> toCbor()
    is Byte -> toCbor()
    is Short -> toCbor()
    is Int -> toCbor()
    is Long -> toCbor()
    is UInt -> toCbor()
    is ULong -> toCbor()
    is Float -> toCbor()
    is Double -> toCbor()
    is Boolean -> toCbor()
    is ByteArray -> toCbor()
    is UByteArray -> toCbor()
    is Enum<*> -> toCbor()
    is UByte -> toCbor()
    is Char -> toCbor()
    is InternalDittoCborSerializable -> this
    is InternalDittoAttachment<*> -> toInternalDittoCborSerializable()
    is Map<*, *> -> toCborOrThrow()
    is List<*> -> toCborOrThrow()
    is Array<*> -> InternalDittoCborSerializable.ArrayValue(map { it.toCborOrThrow() })
    is Set<*> -> InternalDittoCborSerializable.ArrayValue(map { it.toCborOrThrow() })
    // A null element or map value becomes NullValue. A null map receiver is handled separately by
    // the map overload.
    null -> InternalDittoCborSerializable.NullValue
    else -> throw IllegalArgumentException("Cannot convert $this of type ${this::class.qualifiedName} to cbor")
}

/**
 * A null receiver yields an empty Dictionary, not NullValue. Keys may be any convertible type, not
 * only Strings.
 */
@JvmName("map_Any_Any_toCbor")
public fun Map<*, *>?.toCborOrThrow(): InternalDittoCborSerializable.Dictionary {
    if (this == null) return InternalDittoCborSerializable.Dictionary()

    // Keys are converted first and values afterwards. If two keys convert to equal CBOR values,
    // associate keeps the later entry.
    val safeMap = entries.associate {
        it.key.toCborOrThrow() to it.value
    }
    return InternalDittoCborSerializable.Dictionary(
        safeMap.mapValues {
            // Each value goes through the same dispatch, so nested maps, lists and attachments are
            // converted recursively.
            it.value.toCborOrThrow()
        }
    )
}

@JvmName("list_Any_toCbor")
public fun List<*>.toCborOrThrow(): InternalDittoCborSerializable.ArrayValue = InternalDittoCborSerializable.ArrayValue(
    map { it.toCborOrThrow() }
)

/**
 * Elements are emitted in the set's iteration order.
 */
@JvmName("set_Any_toCbor")
public fun Set<*>.toCborOrThrow(): InternalDittoCborSerializable.ArrayValue = InternalDittoCborSerializable.ArrayValue(
    map { it.toCborOrThrow() }
)

@JvmName("array_Any_toCbor")
public fun Array<*>.toCborOrThrow(): InternalDittoCborSerializable.ArrayValue = InternalDittoCborSerializable.ArrayValue(
    map { it.toCborOrThrow() }
)

/**
 * Every CBOR helper in this file uses this instance. encodeDefaults writes properties even when
 * they hold default values, and ignoreUnknownKeys lets decoding skip fields the target class
 * lacks.
 */
public val cborConfig: Cbor = Cbor {
    encodeDefaults = true
    ignoreUnknownKeys = true
    isUseDefiniteLengthEncoding = true
    isAlwaysUseByteString = true
}

/**
 * Every JSON helper uses this instance. It writes default-valued properties and ignores unknown
 * keys when decoding typed values.
 */
public val jsonConfig: Json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
}

/**
 * Decodes raw CBOR into the generic tree rather than a typed class. Errors propagate unwrapped.
 */
public fun decodeSerializableFromCBOR(cbor: ByteArray): InternalDittoCborSerializable =
    cborConfig.decodeSerializableFromByteArray(cbor)

public fun Cbor.decodeSerializableFromByteArray(bytes: ByteArray): InternalDittoCborSerializable =
    decodeFromByteArray(InternalDittoCborSerializable.Serializer, bytes)

/**
 * Encodes a tree with cborConfig. Errors propagate unwrapped, unlike the typed helpers below.
 */
public fun encodeSerializableToCBOR(serializable: InternalDittoCborSerializable): ByteArray =
    cborConfig.encodeSerializableToByteArray(serializable)

public fun Cbor.encodeSerializableToByteArray(serializable: InternalDittoCborSerializable): ByteArray =
    encodeToByteArray(InternalDittoCborSerializable.Serializer, serializable)

/**
 * Any Throwable from decoding becomes a recoverable FailedToDecodeDocument error that carries the
 * cause.
 */
internal fun <T> decodeValueFromCBOR(
    errorFactory: InternalDittoErrorFactory<*>,
    bytes: ByteArray,
    deserializer: DeserializationStrategy<out T>
): T = try {
    cborConfig.decodeFromByteArray(deserializer, bytes)
} catch (e: Throwable) {
    throw errorFactory.createError(InternalDittoErrorReason.StoreErrorReason.FailedToDecodeDocument(e))
}

internal fun <T> encodeValueAsCBOR(
    errorFactory: InternalDittoErrorFactory<*>,
    value: T,
    serializer: SerializationStrategy<T>
): ByteArray = try {
    // On failure the error keeps the value, the cause and its message, and falls back to a fixed
    // text when the message is null.
    cborConfig.encodeToByteArray(serializer, value)
} catch (e: Throwable) {
    throw errorFactory.createError(
        InternalDittoErrorReason.StoreErrorReason.FailedToEncodeValue(
            value = value,
            message = e.message ?: "No message provided",
            cause = e
        )
    )
}

/**
 * A failure raises a fatal error whose message includes the config's string form.
 */
internal fun encodeTransportConfigToCBOR(
    errorFactory: InternalDittoErrorFactory<*>,
    config: InternalDittoTransportConfig
): ByteArray {
    try {
        return cborConfig.encodeToByteArray(InternalDittoTransportConfig.serializer(), config)
    } catch (t: Throwable) {
        throw errorFactory.createFatalError("Could not serialize `DittoTransportConfig` ($config) to bytes", t)
    }
}

internal fun decodeTransportConfigFromCBOR(
    errorFactory: InternalDittoErrorFactory<*>,
    bytes: ByteArray
): InternalDittoTransportConfig = try {
    cborConfig.decodeFromByteArray(InternalDittoTransportConfig.serializer(), bytes)
} catch (t: Throwable) {
    // The fatal error message includes the undecodable bytes as hex.
    throw errorFactory.createFatalError("Could not deserialize `DittoTransportConfig` from bytes ${bytes.toHexString()}", t)
}

internal fun encodeDittoConfigToCBOR(
    errorFactory: InternalDittoErrorFactory<*>,
    config: InternalDittoConfig
): ByteArray {
    try {
        // Only Exception is caught here and in decodeDittoConfigFromCBOR, so Errors such as
        // StackOverflowError propagate unwrapped. The transport helpers catch Throwable instead.
        return cborConfig.encodeToByteArray(InternalDittoConfig.serializer(), config)
    } catch (e: Exception) {
        throw errorFactory.createFatalError("Could not serialize `DittoConfig` ($config) to bytes", e)
    }
}

internal fun decodeDittoConfigFromCBOR(
    errorFactory: InternalDittoErrorFactory<*>,
    bytes: ByteArray
): InternalDittoConfig = try {
    cborConfig.decodeFromByteArray(InternalDittoConfig.serializer(), bytes)
} catch (e: Exception) {
    throw errorFactory.createFatalError("Could not deserialize `DittoConfig` from bytes ${bytes.toHexString()}", e)
}

internal fun decodeDittoDiskUsageItemFromCBOR(
    errorFactory: InternalDittoErrorFactory<*>,
    bytes: ByteArray
): InternalDittoDiskUsageItem = try {
    cborConfig.decodeFromByteArray(InternalDittoDiskUsageItem.serializer(), bytes)
} catch (e: Throwable) {
    throw errorFactory.createFatalError("Could not deserialize `DittoDiskUsageItem` from bytes ${bytes.toHexString()}", e)
}

internal fun decodeDittoTransactionInfoFromCBOR(
    errorFactory: InternalDittoErrorFactory<*>,
    bytes: ByteArray
): InternalDittoTransactionInfo = try {
    cborConfig.decodeFromByteArray(InternalDittoTransactionInfo.serializer(), bytes)
} catch (e: Throwable) {
    throw errorFactory.createFatalError("Could not deserialize `DittoTransactionInfo` from bytes ${bytes.toHexString()}", e)
}

/**
 * Decodes a CBOR array of transaction infos in one pass. Any bad element fails the whole list with
 * a single fatal error.
 */
internal fun decodeDittoTransactionInfoListFromCBOR(
    errorFactory: InternalDittoErrorFactory<*>,
    bytes: ByteArray
): List<InternalDittoTransactionInfo> = try {
    cborConfig.decodeFromByteArray(
        ListSerializer(InternalDittoTransactionInfo.serializer()),
        bytes
    )
} catch (e: Throwable) {
    throw errorFactory.createFatalError("Could not deserialize `List<DittoTransactionInfo>` from bytes ${bytes.toHexString()}",
        e
    )
}

/**
 * Decodes to a tree and then reads the four keys. Index lists such as [0,2,2] become sets, so
 * duplicates collapse to {0,2}. Each move is a two-element array, so [1,3] becomes Move(1,3).
 * Errors thrown by the getters are caught below and rewrapped, so the caller always sees one fatal
 * error with the hex of the bytes.
 */
internal fun decodeDittoDiffFromCBOR(
    errorFactory: InternalDittoErrorFactory<*>,
    bytes: ByteArray
): InternalDittoDiff = try {
    val cbor = cborConfig.decodeSerializableFromByteArray(bytes).getDictionary(errorFactory)
    InternalDittoDiff(
        cbor["insertions"].getList(errorFactory).map { it.getInt(errorFactory) }.toSet(),
        cbor["deletions"].getList(errorFactory).map { it.getInt(errorFactory) }.toSet(),
        cbor["updates"].getList(errorFactory).map { it.getInt(errorFactory) }.toSet(),
        cbor["moves"].getList(errorFactory).map {
            // Only indexes 0 and 1 of each move entry are read.
            InternalDittoDiff.Move(
                from = it[0].getInt(errorFactory),
                to = it[1].getInt(errorFactory),
            )
        },
    )
} catch (t: Throwable) {
    throw errorFactory.createFatalError("Could not deserialize `DittoDiff` from bytes ${bytes.toHexString()}", t)
}

/**
 * Unlike the decode direction, a failure here is a recoverable NotJsonCompatible validation error.
 */
internal fun encodePeerMetadataToJSONBytes(
    errorFactory: InternalDittoErrorFactory<*>,
    metadata: InternalDittoJsonSerializable.ObjectValue
): ByteArray =
    try {
        encodeSerializableToJSONBytes(metadata)
    } catch (t: Throwable) {
        throw errorFactory.createError(
            InternalDittoErrorReason.ValidationErrorReason.NotJsonCompatible(
                "The given peer metadata failed to serialize to JSON.",
                t
            )
        )
    }

/**
 * Parse failures become fatal errors. The run block then rejects any parsed value that is not a
 * JSON object, such as a top-level array, string or null.
 */
internal fun decodePeerMetadataFromJSONBytes(
    errorFactory: InternalDittoErrorFactory<*>,
    bytes: ByteArray
): InternalDittoJsonSerializable.ObjectValue =
    try {
        decodeSerializableFromJSONBytes(bytes)
    } catch (t: Throwable) {
        throw errorFactory.createFatalError("Internal inconsistency, Rust Core returned peer metadata JSON that couldn't be decoded: ${bytes.toHexString()}",
            t
        )
    }.run {
        // This check narrows the result to ObjectValue for the return type.
        if (this !is InternalDittoJsonSerializable.ObjectValue) {
            throw errorFactory.createFatalError("""Internal inconsistency, Rust Core returned peer metadata JSON that wasn't a JSON object"""
            )
        }
        this
    }

/**
 * Follows the same two steps as decodePeerMetadataFromJSONBytes, using identity service wording in
 * its messages.
 */
internal fun decodeIdentityServiceMetadataFromJSONBytes(
    errorFactory: InternalDittoErrorFactory<*>,
    bytes: ByteArray
): InternalDittoJsonSerializable.ObjectValue =
    try {
        decodeSerializableFromJSONBytes(bytes)
    } catch (t: Throwable) {
        throw errorFactory.createFatalError("Internal inconsistency, Rust Core returned identity service metadata JSON that couldn't be decoded: ${bytes.toHexString()}",
            t
        )
    }.run {
        if (this !is InternalDittoJsonSerializable.ObjectValue) {
            throw errorFactory.createFatalError("""Internal inconsistency, Rust Core returned identity service metadata JSON that wasn't a JSON object"""
            )
        }
        this
    }

/**
 * Decoding failures become a recoverable FailedToDecodeJson presence error rather than a fatal
 * one.
 */
internal fun <T : Any> decodeValueFromJSON(
    errorFactory: InternalDittoErrorFactory<*>,
    json: String,
    deserializer: DeserializationStrategy<out T>
): T = try {
    jsonConfig.decodeFromString(deserializer, json)
} catch (t: Throwable) {
    throw errorFactory.createError(InternalDittoErrorReason.PresenceErrorReason.FailedToDecodeJson(t))
}

/**
 * Encoding failures become a recoverable FailedToEncodeJson presence error.
 */
internal fun <T : Any> encodeValueToJSON(
    errorFactory: InternalDittoErrorFactory<*>,
    value: T,
    serializer: SerializationStrategy<T>
): String = try {
    jsonConfig.encodeToString(serializer, value)
} catch (t: Throwable) {
    throw errorFactory.createError(InternalDittoErrorReason.PresenceErrorReason.FailedToEncodeJson(t))
}
