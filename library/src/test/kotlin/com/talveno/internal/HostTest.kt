package com.talveno.internal

import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.talveno.dittoffi.Language
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Tests on the Android host: it starts the app as the host does and opens instances as the SDK does. */
abstract class HostTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val opened = mutableListOf<InternalDitto<TestError>>()

    @Before
    fun startHost() {
        // Each test is a fresh app process: androidx.startup's process-wide record of what ran is cleared.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // The host starts the manifest's providers; androidx.startup then runs InternalDittoInitializer.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    @After
    fun closeAll() = opened.forEach { it.close() }

    fun open(
        connect: InternalDittoConfig.Connect = InternalDittoConfig.Connect.SmallPeersOnly(),
        experimental: InternalDittoConfig.Experimental = InternalDittoConfig.Experimental(),
    ): InternalDitto<TestError> {
        val config = InternalDittoConfig("host-test", connect, folder.newFolder().path, experimental = experimental)
        val platform = object : InternalDitto.PlatformDependencies {
            override val defaultRootDirectory = folder.root.path
        }
        return InternalDittoFactory.getInstance(Language.Kotlin)
            .create(config, platform, TestErrorFactory, CoroutineScope(SupervisorJob() + Dispatchers.IO))
            .also { opened += it }
    }

    /** Waits for [read] to give a value, letting the host's main looper run meanwhile (system callbacks arrive there). */
    fun <T> eventually(read: () -> T?): T {
        repeat(100) {
            read()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        throw AssertionError("condition not reached")
    }
}
