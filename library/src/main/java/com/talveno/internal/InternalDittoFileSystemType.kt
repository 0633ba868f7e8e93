package com.talveno.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kinds of file system entries, serialized under their [SerialName] names.
 * */
@Serializable
public enum class InternalDittoFileSystemType {
    /**
     * The encoded value is the SerialName, not the constant name. Renaming a constant keeps the
     * encoding unchanged.
     */
    @SerialName("Directory") DIRECTORY,
    @SerialName("File") FILE,
    @SerialName("Symlink") SYMLINK,
}
