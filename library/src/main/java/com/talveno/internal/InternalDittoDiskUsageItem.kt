/*
 * Models one node of a disk-usage tree that is read from a CBOR map keyed by snake_case names.
 * isValidMap checks a raw map, recursing into children, before makeDiskUsageItem builds the item.
 * The builder's casts rely on that check having passed. Only directory entries keep their
 * children, and every other type gets null.
 */
package com.talveno.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@ConsistentCopyVisibility
public data class InternalDittoDiskUsageItem internal constructor(
    @SerialName(typeKey) val type: InternalDittoFileSystemType,
    @SerialName(pathKey) val path: String,
    @SerialName(sizeKey) val sizeInBytes: Long,
    @SerialName(childrenKey) val childItems: List<InternalDittoDiskUsageItem>?,
) {
    companion object {
        private const val typeKey = "fs_type"
        private const val pathKey = "path"
        private const val sizeKey = "size_in_bytes"
        private const val childrenKey = "children"

        /**
         * Type strings are upper-cased and then compared against these enum entry strings.
         */
        private val validTypes = InternalDittoFileSystemType.entries.map { it.toString() }

        @JvmStatic
        fun isValidMap(cborMap: Map<*, *>): Boolean {
            val type = (cborMap[typeKey] as? String) ?: return false
            if (!validTypes.contains(type.uppercase())) {
                return false
            }

            if (cborMap[pathKey] !is String) return false

            // The size must be a Number of zero or more. A missing value or -1 rejects the map,
            // while 0 passes.
            @Suppress("UNUSED_VARIABLE") val sizeInBytes = (cborMap[sizeKey] as? Number)?.toLong()
                ?.also { if (it < 0) return false } ?: return false

            // Validate children if they exist
            val children = cborMap[childrenKey] as? List<*>
            // A children value that is not a list becomes null through the safe cast and is not
            // rejected. An empty list also passes.
            children?.forEach { child ->
                if (child !is Map<*, *>) return false
                if (!isValidMap(child)) return false
            }

            return true
        }

        @Throws(Exception::class)
        internal fun makeDiskUsageItem(cborMap: Map<*, *>): InternalDittoDiskUsageItem {
            if (!isValidMap(cborMap)) {
                throw Exception("Invalid disk usage map")
            }
            val type = InternalDittoFileSystemType.valueOf(cborMap[typeKey].toString().uppercase())
            val children: List<InternalDittoDiskUsageItem>? =
                if (type == InternalDittoFileSystemType.DIRECTORY) {
                    (cborMap[childrenKey] as? List<*>)?.map {
                        // Every child already passed the recursive isValidMap check, so this cast
                        // and the nested build are expected to succeed.
                        it as Map<*, *>
                    }?.map { childMap ->
                        makeDiskUsageItem(childMap)
                    }
                } else {
                    null
                }

            return InternalDittoDiskUsageItem(
                type,
                path = (cborMap[pathKey] as String),
                sizeInBytes = (cborMap[sizeKey] as Number).toLong(),
                childItems = children
            )
        }
    }
}
