/*
 * Supplies the JVM versions of the platform hooks that InternalDitto calls around initialization
 * and sync, and here beforeInit, init, onSyncStarted and onSyncStopped all do nothing. The class
 * is a child node in the resource tree, built from a parent's Initializer. getDeviceName reports
 * the local host name, or n/a when it cannot be resolved.
 */
package com.talveno.internal.util

import com.talveno.internal.InternalDitto
import com.talveno.internal.InternalDittoConfig
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Platform-dependent hooks of [InternalDitto]:
 * - [beforeInit]
 * - [init]
 * - [onSyncStarted]
 * - [onSyncStopped]
 */
internal class PlatformDependentDittoImplementation<BaseError : Throwable> constructor(
    initializer: InternalDittoResource.Initializer<InternalDitto<BaseError>>,
    private val config: InternalDittoConfig,
    platformDependencies: InternalDitto.PlatformDependencies,
) :
    InternalDittoResource.Node<BaseError>(initializer) {
    companion object {
        fun beforeInit(
            config: InternalDittoConfig,
            platformDependencies: InternalDitto.PlatformDependencies,
        ) = Unit
    }

    fun init() = Unit

    fun onSyncStarted() = Unit

    fun onSyncStopped() = Unit

    fun getDeviceName(): String = try {
        val ip: InetAddress = InetAddress.getLocalHost()
        ip.hostName
    } catch (e: UnknownHostException) {
         "n/a"
    }

}
