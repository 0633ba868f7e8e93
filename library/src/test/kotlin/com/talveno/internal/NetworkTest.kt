/*
 * Runs under Robolectric to check two network paths: a link change reported through the shadow
 * ConnectivityManager travels through the SDK's network monitor into the core, and
 * DittoSocketUtils.bindToNetwork returns separate negative codes for separate failures. The first
 * test watches the core through the custom logging callback, keeping only messages that start with
 * "network interface", then signs in, enables LAN and starts sync so the monitor has registered
 * its callback. It plays the system's callback and pumps the main looper until the core's message
 * arrives. The @After step clears the callback so later tests do not feed this queue.
 */
package com.talveno.internal

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.talveno.internal.transports.DittoSocketUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class NetworkTest : HostTest() {
    /**
     * Getters, so each use asks for the current application context and its ConnectivityManager.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @After
    fun stopLogging() {
        // A new logger object is used only to clear the callback that the test installed.
        InternalDittoLogger(TestErrorFactory).customLoggingCallback = null
    }

    @Test
    fun aNetworkInterfaceChangeReachesTheCore() {
        val coreLog = LinkedBlockingQueue<String>()
        InternalDittoLogger(TestErrorFactory).apply {
            minimumLogLevel = InternalDittoLogLevel.DEBUG
            customLoggingCallback = object : InternalDittoCustomLoggingCallback {
                override fun log(level: InternalDittoLogLevel, message: String) {
                    if (message.startsWith("network interface")) coreLog += message
                }
            }
        }
        // Sync needs a signed-in instance, and after start exactly one network callback must be
        // registered, as single() below requires.
        val ditto = open(InternalDittoConfig.Connect.Server("https://localhost"))
        runBlocking { ditto.auth!!.login("token", InternalDittoAuthenticationProvider.development()) }
        ditto.updateTransportConfig { peerToPeer { lan { enabled = true } } }
        ditto.sync.start()

        // The system reports Wi-Fi coming up on wlan0; the monitor forwards it after its debounce.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(42)
        callback.onLinkPropertiesChanged(network, LinkProperties().apply { interfaceName = "wlan0" })
        // Up to 50 rounds, each moving the main looper 150 ms and sleeping 20 ms; return@repeat
        // only skips the rest of one round, so once a message is queued the remaining rounds do
        // nothing.
        repeat(50) {
            if (coreLog.isNotEmpty()) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
            Thread.sleep(20)
        }
        // The expected message carries the interface name and the handle of the network given to
        // the callback.
        assertEquals("network interface wlan0 (${network.networkHandle}) available", coreLog.poll())
    }

    @Test
    fun socketBindingReturnsItsErrorCodes() {
        val sockets = DittoSocketUtils(app)
        // Before ACCESS_NETWORK_STATE is granted, binding returns -1.
        assertEquals(-1, sockets.bindToNetwork(0, "192.168.1.20"))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val network = ShadowNetwork.newInstance(7)
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress("192.168.1.5/24")) })
        assertEquals(-2, sockets.bindToNetwork(0, "not an address!"))
        assertEquals(-4, sockets.bindToNetwork(0, "10.0.0.9"))
    }
}
