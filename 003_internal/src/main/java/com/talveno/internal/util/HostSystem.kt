/*
 * Reads platform details from an injected Properties object, which defaults to the JVM system
 * properties so tests can pass their own values. The OS flags are computed lazily on first access
 * from os.name or java.vendor, and systemArchitectureTriple combines them with os.arch.
 * Construction also records whether a JUnit class is on the current call stack.
 */
package com.talveno.internal.util

import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Properties

/**
 * Provides access to system information, including platform-specific details like architecture
 * and target triple.
 */
internal class HostSystem @JvmOverloads internal constructor(val properties: Properties = System.getProperties()) {


    var isTesting: Boolean

    val isMacOS by lazy { properties.getProperty("os.name").contains("mac", ignoreCase = true) }

    val isLinux by lazy { properties.getProperty("os.name").contains("linux", ignoreCase = true) }

    val isAndroid by lazy { properties.getProperty("java.vendor").contains("android", ignoreCase = true) }

    init {
        // check if we running a test approach
        var isTest = false;
        // Any frame whose class name starts with org.junit. marks the instance as testing; only
        // the constructing thread's stack is inspected.
        Thread.currentThread().stackTrace.forEach {
            if(it.className.startsWith("org.junit.")) {
                isTest = true
                return@forEach
            }
        }
        isTesting = isTest
    }

    fun printProperties() = properties.list(System.out)

    fun arch(): String = this.properties.getProperty("os.arch")

    fun getHostName(): String = try {
        val ip: InetAddress = InetAddress.getLocalHost()
        ip.hostName
    } catch (e: UnknownHostException) {
        e.printStackTrace()
        "Unknown"
    }

    fun systemArchitectureTriple(): String? {
        // macOS is checked before Linux. For example, os.arch aarch64 on macOS yields
        // aarch64-apple-darwin, and other systems get null.
        if (isMacOS) return arch() + "-apple-darwin"
        if (isLinux) return arch() + "-unknown-linux-gnu"
        return null
    }

    fun tempDirectory(): File {
        val tmpDir = File(System.getProperty("java.io.tmpdir")?.let { File(it) }, "dittoffiJNI")
        if (!tmpDir.exists()) {
            tmpDir.mkdirs()
        }
        return tmpDir
    }
}
