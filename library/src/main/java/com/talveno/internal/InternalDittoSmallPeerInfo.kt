package com.talveno.internal

import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.ditto_small_peer_info_get_is_enabled
import com.talveno.dittoffi.ditto_small_peer_info_get_metadata
import com.talveno.dittoffi.ditto_small_peer_info_set_enabled
import com.talveno.dittoffi.ditto_small_peer_info_set_metadata
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.methodNameLookup
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Internal implementation details for [com.talveno.kotlin.small.peer.DittoSmallPeerInfo] APIs:
 * - isEnabled
 * - setEnabled
 * - getMetadata
 * - setMetadata
 */
class InternalDittoSmallPeerInfo<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
) : InternalDittoResource.Node<BaseError>(initializer) {

    /**
     * Returns whether this small peer is enabled.
     */
    fun isEnabled(): Boolean {
        @Suppress("INVISIBLE_MEMBER")
        val scope = dittoHandle.obtainHandle(methodNameLookup)
        try {
            return ditto_small_peer_info_get_is_enabled(scope)
        } finally {
            // Released in finally so the handle is returned even if the native call throws.
            dittoHandle.releaseHandle(scope)
        }
    }

    /**
     * Sets whether this small peer is enabled.
     *
     * Does nothing if the handle can no longer be obtained.
     */
    fun setEnabled(value: Boolean) {
        @Suppress("INVISIBLE_MEMBER")
        val scope = dittoHandle.tryObtainHandle()
        // Unlike isEnabled, this uses tryObtainHandle, so a null scope makes the call a silent
        // no-op instead of reaching the native setter.
        if (scope != null) {
            try {
                ditto_small_peer_info_set_enabled(scope, value)
            } finally {
                dittoHandle.releaseHandle(scope)
            }
        }
    }

    /**
     * Returns the metadata configured on this small peer via [setMetadata].
     *
     * @return Map of metadata key-value pairs, or empty map if no metadata is set or it cannot be parsed.
     */
    fun getMetadata(): Map<String, Any?> {
        val jsonString = getMetadataJsonString()
        // Skips parsing for an empty string and for the literal "{}". Both yield an empty map.
        return if (jsonString.isEmpty() || jsonString == "{}") {
            emptyMap()
        } else {
            try {
                // Malformed JSON, or a top-level value that is not an object (for example an
                // array), throws here. The catch below turns that into an empty map.
                val jsonObject = Json.parseToJsonElement(jsonString).jsonObject
                jsonObjectToMap(jsonObject)
            } catch (e: Exception) {
                emptyMap()
            }
        }
    }

    /**
     * Returns the metadata configured on this small peer as a JSON string.
     *
     * @return JSON string representation of metadata.
     */
    fun getMetadataJsonString(): String {
        @Suppress("INVISIBLE_MEMBER")
        val scope = dittoHandle.obtainHandle(methodNameLookup)
        try {
            val cString = ditto_small_peer_info_get_metadata(scope)
            // The native string is read into a Kotlin String while the scope is still held, before
            // the finally releases it.
            return consumeToKString(cString)
        } finally {
            dittoHandle.releaseHandle(scope)
        }
    }

    /**
     * Sets the metadata for this small peer.
     *
     * Constraints:
     * - Metadata size cannot exceed 128 KB
     * - Metadata depth cannot exceed 64 levels
     * - Metadata must be a JSON object
     *
     * @param metadata Map of key-value pairs to set as metadata.
     * @throws BaseError if validation fails.
     */
    fun setMetadata(metadata: Map<String, Any?>) {
        // Serializing before setMetadataJsonString obtains the handle means a failing conversion
        // never holds a handle.
        val jsonString = mapToJsonString(metadata)
        setMetadataJsonString(jsonString)
    }

    /**
     * Sets the metadata for this small peer using a JSON string.
     *
     * Constraints:
     * - Metadata size cannot exceed 128 KB
     * - Metadata depth cannot exceed 64 levels
     * - Metadata must be a JSON object
     *
     * @param jsonString JSON string representation of metadata.
     * @throws BaseError if validation fails.
     */
    fun setMetadataJsonString(jsonString: String) {
        @Suppress("INVISIBLE_MEMBER")
        val scope = dittoHandle.obtainHandle(methodNameLookup)
        try {
            // Any throw from this when block still runs the finally, so the handle is released on
            // every error code.
            val result = ditto_small_peer_info_set_metadata(scope, jsonString)
            // Return codes:
            // 0 = success
            // 1 = size too large
            // 2 = depth too large
            // 3 = not a dictionary
            // -1 = observability subsystem not available (should never happen on Small Peer)
            when (result) {
                0 -> {
                    // Success - do nothing
                }

                // The message reports the string's character count. The 128 KB limit is checked
                // natively, so for non-ASCII text the count will not equal the byte size.
                1 -> throw errorFactory.createError(
                    reason = InternalDittoErrorReason.SmallPeerInfoErrorReason.SizeLimitExceeded(
                        message = "Metadata size limit exceeded (max 128 KB). Provided JSON length: ${jsonString.length} characters.",
                    ),
                )

                2 -> throw errorFactory.createError(
                    reason = InternalDittoErrorReason.SmallPeerInfoErrorReason.DepthLimitExceeded(
                        message = "Metadata depth limit exceeded (max 64 levels).",
                    ),
                )

                3 -> throw errorFactory.createError(
                    reason = InternalDittoErrorReason.SmallPeerInfoErrorReason.NotADictionary(
                        message = "Metadata must be a JSON object/dictionary.",
                    ),
                )

                -1 -> error("Internal inconsistency: observability subsystem not available, which should never happen on the Small Peer.")
                else -> error("Internal inconsistency: ditto_small_peer_info_set_metadata returned unknown error code: $result")
            }
        } finally {
            dittoHandle.releaseHandle(scope)
        }
    }

    // =========================================================================
    // JSON Serialization/Deserialization using kotlinx.serialization
    // =========================================================================

    /**
     * Converts a [JsonObject] to `Map<String, Any?>`.
     */
    private fun jsonObjectToMap(jsonObject: JsonObject): Map<String, Any?> =
        jsonObject.mapValues { jsonElementToAny(it.value) }

    /**
     * Converts a [JsonElement] to a Kotlin Any? value.
     */
    private fun jsonElementToAny(element: JsonElement): Any? = when (element) {
        is JsonObject -> jsonObjectToMap(element)

        is JsonArray -> element.map { jsonElementToAny(it) }

        is JsonPrimitive -> when {
            // Order matters. Quoted values are checked first, so "true" or "7" stay Strings. Then
            // booleans, then longs before doubles, so 12 becomes Long 12 and 1.5 becomes Double
            // 1.5. An integer too large for Long falls through to Double.
            element.isString -> element.content
            element is JsonNull -> null
            element.booleanOrNull != null -> element.booleanOrNull
            element.longOrNull != null -> element.longOrNull
            element.doubleOrNull != null -> element.doubleOrNull
            else -> element.content // Fallback
        }
    }

    /**
     * Converts a `Map<String, Any?>` to a JSON string.
     */
    private fun mapToJsonString(map: Map<String, Any?>): String {
        val jsonObject: JsonObject = mapToJsonElement(map)
        // Uses the default Json instance, so the output is compact JSON with no extra whitespace.
        return Json.encodeToString(JsonObject.serializer(), jsonObject)
    }

    /**
     * Converts a `Map<String, Any?>` to a [JsonObject].
     */
    private fun mapToJsonElement(map: Map<String, Any?>): JsonObject =
        JsonObject(map.mapValues { anyToJsonElement(it.value) })

    /**
     * Converts a Kotlin Any? value to a [JsonElement].
     */
    private fun anyToJsonElement(value: Any?): JsonElement {
        return when (value) {
            // A null value is written as JSON null. It does not drop the key.
            null -> JsonNull
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)

            is Map<*, *> -> {
                // The cast is unchecked, so nested maps are assumed to have String keys. Nested
                // maps and lists are converted recursively.
                @Suppress("UNCHECKED_CAST")
                mapToJsonElement(value as Map<String, Any?>)
            }

            is List<*> -> JsonArray(value.map { anyToJsonElement(it) })
            else -> {
                // Fallback for unknown types
                JsonPrimitive(value.toString())
            }
        }
    }
}
