/*
 * Exercises an instance's lifecycle on the Android host. Each test opens instances through the
 * HostTest base class, which starts the app's initializers. The tests check the initializer's
 * captured context, version and persistence info, and behaviour after close. They also cover the
 * refusals of offline licence tokens, transport config changes, core panics reaching the
 * uncaught-exception handler, and the process lifecycle forwarded to the core.
 */
package com.talveno.internal

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.talveno.internal.android.InternalDittoInitializer
import com.talveno.internal.error.InternalDittoErrorReason.ActivationErrorReason
import com.talveno.internal.error.InternalDittoErrorReason.PanicErrorReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InstanceTest : HostTest() {
    @Test
    fun startupOpensAnInstanceAndReportsItsInfo() {
        // The initializer run by HostTest's startHost holds the application context itself.
        assertSame(ApplicationProvider.getApplicationContext(), InternalDittoInitializer.appContext)
        val ditto = open()
        assertEquals("5.1.0-dev-weekly.20260714.1", InternalDitto.VERSION)
        // sdkVersion begins with VERSION, so the assertion message shows the full string on
        // failure.
        assertTrue(InternalDitto.sdkVersion, InternalDitto.sdkVersion.startsWith(InternalDitto.VERSION))
        assertEquals("host-test", ditto.config.databaseId)
        // Canonical paths are compared, so links or relative parts in either path don't cause a
        // mismatch.
        assertEquals(File(ditto.config.persistenceDirectoryPath!!).canonicalPath, File(ditto.absolutePersistenceDirectory).canonicalPath)
        assertFalse(ditto.activated)
        assertEquals(android.os.Build.MODEL, ditto.deviceName)
        ditto.refreshPermissions()

        ditto.close()
        // After close, the directory reads as "<invalid>" and config throws TestError.
        assertEquals("<invalid>", ditto.absolutePersistenceDirectory)
        assertThrows(TestError::class.java) { ditto.config }
    }

    @Test
    fun offlineLicenceTokenIsRefusedWithTheActivationError() {
        val ditto = open()
        // Any token fails verification with the activation reason, and the instance stays
        // unactivated.
        val error = assertThrows(TestError::class.java) { ditto.setOfflineOnlyLicenseToken("any-token") }
        assertTrue(error.reason is ActivationErrorReason.LicenseTokenVerificationFailed)
        assertFalse(ditto.activated)

        val server = open(InternalDittoConfig.Connect.Server("https://localhost"))
        // An instance connected to a server also refuses, but with a RuntimeException that is not
        // a TestError.
        val refused = assertThrows(RuntimeException::class.java) { server.setOfflineOnlyLicenseToken("any-token") }
        assertFalse(refused is TestError)
    }

    @Test
    fun transportConfigRoundTripsAndUpdates() {
        val ditto = open()
        // withChanges builds changed settings from the current ones, and the assignment stores
        // them.
        ditto.transportConfig = ditto.transportConfig.withChanges {
            peerToPeer { bluetoothLe { enabled = true } }
            listen { tcp { port = 5000 } }
        }
        // updateTransportConfig changes the stored settings in place, so LAN is added without
        // losing BLE or the TCP port.
        ditto.updateTransportConfig { peerToPeer { lan { enabled = true } } }

        val config = ditto.transportConfig
        assertTrue(config.peerToPeer.bluetoothLe.enabled)
        assertTrue(config.peerToPeer.lan.enabled)
        assertEquals(5000, config.listen.tcp.port)
        // Wi-Fi Aware was never touched and stays off.
        assertFalse(config.peerToPeer.wifiAware.enabled)
    }

    @Test
    fun corePanicReachesTheCoroutineExceptionHandlerAsPanicError() {
        val thrown = LinkedBlockingQueue<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Panics bridged from the core reach the default uncaught-exception handler, so the test
        // replaces it and restores the previous one in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown += e }
        try {
            // Bridging is switched on through the experimental config, so the panic is delivered
            // as an exception.
            open(experimental = InternalDittoConfig.Experimental(coreExceptionBridgingEnabled = true))
            DittoExperimental.triggerTestPanic()
            // Waits up to 5 seconds for the bridged panic.
            val error = thrown.poll(5, TimeUnit.SECONDS) as TestError
            assertEquals("test panic triggered", (error.reason as PanicErrorReason).message)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun appForegroundAndBackgroundReachTheCore() {
        val coreLog = mutableListOf<String>()
        // Registered before open, so lines logged while the instance opens are caught too; only
        // the foreground lines are kept.
        InternalDittoLogger(TestErrorFactory).customLoggingCallback = object : InternalDittoCustomLoggingCallback {
            override fun log(level: InternalDittoLogLevel, message: String) {
                if (message.startsWith("app in foreground")) coreLog += message
            }
        }
        open()
        // Runs the main looper's pending work before the lifecycle events are driven.
        shadowOf(Looper.getMainLooper()).idle()

        // The process comes to the foreground and goes to the background.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)

        // Both lines arrive once each, in event order.
        assertEquals(listOf("app in foreground: true", "app in foreground: false"), coreLog)
    }
}
