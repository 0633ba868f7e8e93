package com.talveno.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The operating system a peer reports in presence.
 */
@Serializable
enum class InternalDittoPeerOs {
    @SerialName("Generic") Generic,
    @SerialName("iOS") Ios,
    @SerialName("Android") Android,
    @SerialName("Linux") Linux,
    @SerialName("Windows") Windows,
    @SerialName("macOS") MacOs,
}
