package com.talveno.internal

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.wifi.aware.WifiAwareManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class WifiAwareTest : HostTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val log = LinkedBlockingQueue<String>()

    @After
    fun stopLogging() {
        InternalDittoLogger(TestErrorFactory).customLoggingCallback = null
    }

    private fun await(prefix: String) {
        repeat(100) {
            if (generateSequence { log.poll() }.any { it.startsWith(prefix) }) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        throw AssertionError("no log starting with '$prefix'")
    }

    @Test
    fun policyStartsWifiAwareInTheForegroundAndStopsItInTheBackground() {
        InternalDittoLogger(TestErrorFactory).apply {
            minimumLogLevel = InternalDittoLogLevel.DEBUG
            customLoggingCallback = object : InternalDittoCustomLoggingCallback {
                override fun log(level: InternalDittoLogLevel, message: String) {
                    log += message
                }
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.NEARBY_WIFI_DEVICES)
        shadowOf(app.getSystemService(Context.WIFI_AWARE_SERVICE) as WifiAwareManager).setAvailable(true)
        val ditto = open(InternalDittoConfig.Connect.Server("https://localhost"))
        runBlocking { ditto.auth!!.login("token", InternalDittoAuthenticationProvider.development()) }
        ditto.updateTransportConfig { peerToPeer { wifiAware { enabled = true } } }
        ditto.sync.start()

        // The app's foreground and background reach the manager through the core.
        ditto.updateAppBackgroundForeground(true)
        await("DittoWifiAwareManager: startWifiAware()")
        ditto.updateAppBackgroundForeground(false)
        await("DittoWifiAwareManager: stopWifiAware()")
    }
}
