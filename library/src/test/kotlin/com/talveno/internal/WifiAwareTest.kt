/*
 * Drives the Wi-Fi Aware transport end to end on Robolectric. The RecordingWifiAwareManager shadow
 * lets attach, publish and subscribe succeed by posting their start callbacks, and records each
 * session's looper, service name and callback so a test can post discovery, message and network
 * events as Android would. Each test signs in, enables Wi-Fi Aware, starts sync and brings the app
 * to the foreground, then follows the transport through core and platform log lines caught by the
 * logging callback. await takes the first queued line with a given prefix and removes it, so
 * waiting twice for one prefix needs two such lines; other lines stay queued for later waits.
 */
package com.talveno.internal

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.AwareResources
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.os.Binder
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPeerHandle
import org.robolectric.shadows.ShadowWifiAwareManager
import java.net.Inet6Address
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

/**
 * Robolectric's WifiAwareManager with free NAN resources. It attaches on the main looper when no handler is given
 * (as Android does) and remembers the discovery sessions it starts, so the test can play the system's callbacks.
 */
@Implements(WifiAwareManager::class)
class RecordingWifiAwareManager : ShadowWifiAwareManager() {
    class Discovery(val looper: Looper, val serviceName: String, val callback: DiscoverySessionCallback) {
        /**
         * Runs the event on the session's own looper, as a system callback would be delivered.
         */
        fun post(event: DiscoverySessionCallback.() -> Unit) = Handler(looper).post { callback.event() }
    }

    @RealObject
    private lateinit var manager: WifiAwareManager
    val attached = CopyOnWriteArrayList<AttachCallback>()
    val publishers = CopyOnWriteArrayList<Discovery>()
    val subscribers = CopyOnWriteArrayList<Discovery>()
    /**
     * Read by the shadow whenever the transport asks for available resources; a test may lower it,
     * as with zero below.
     */
    @Volatile var freeDataPaths = 2

    @Implementation
    fun getAvailableAwareResources() = AwareResources(freeDataPaths, 1, 1)

    @Implementation
    public override fun attach(callback: AttachCallback, handler: Handler?) {
        attached += callback
        // The session id is the number of attaches so far, so each attach gets a new one.
        val session = newWifiAwareSession(manager, Binder(), attached.size)
        (handler ?: Handler(Looper.getMainLooper())).post { callback.onAttached(session) }
    }

    @Implementation
    public override fun publish(clientId: Int, looper: Looper, config: PublishConfig, callback: DiscoverySessionCallback) {
        publishers += Discovery(looper, String(config.mServiceName), callback)
        // Publish sessions get ids 1, 2, …, and subscribe sessions 101, 102, ….
        val session = newPublishDiscoverySession(manager, clientId, publishers.size)
        Handler(looper).post { callback.onPublishStarted(session) }
    }

    @Implementation
    public override fun subscribe(clientId: Int, looper: Looper, config: SubscribeConfig, callback: DiscoverySessionCallback) {
        subscribers += Discovery(looper, String(config.mServiceName), callback)
        val session = newSubscribeDiscoverySession(manager, clientId, 100 + subscribers.size)
        Handler(looper).post { callback.onSubscribeStarted(session) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWifiAwareManager::class])
class WifiAwareTest : HostTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Gives this test's shadow behind the app's WifiAwareManager.
     */
    private val aware get() = Shadow.extract<RecordingWifiAwareManager>(app.getSystemService(Context.WIFI_AWARE_SERVICE))
    /**
     * Network requests for data paths register their callbacks here.
     */
    private val networkCallbacks get() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
    private val log = LinkedBlockingQueue<String>()

    @Before
    fun hostWithWifiAware() {
        InternalDittoLogger(TestErrorFactory).apply {
            // Every message at DEBUG or above is queued for await; @After clears the callback.
            minimumLogLevel = InternalDittoLogLevel.DEBUG
            customLoggingCallback = object : InternalDittoCustomLoggingCallback {
                override fun log(level: InternalDittoLogLevel, message: String) {
                    log += message
                }
            }
        }
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
        )
        // Wi-Fi Aware must be available before sync starts the transport.
        aware.setAvailable(true)
    }

    @After
    fun stopLogging() {
        InternalDittoLogger(TestErrorFactory).customLoggingCallback = null
    }

    /** Sync start on a signed-in instance with Wi-Fi Aware enabled, as the SDK does it. */
    private fun startWithWifiAware(): InternalDitto<TestError> = open(InternalDittoConfig.Connect.Server("https://localhost")).apply {
        runBlocking { auth!!.login("token", InternalDittoAuthenticationProvider.development()) }
        updateTransportConfig { peerToPeer { wifiAware { enabled = true } } }
        sync.start()
    }

    /** Waits for a log line (and takes it), letting the host's main looper run and, with [advance], its clock move on. */
    private fun await(prefix: String, advance: Duration = Duration.ZERO): String {
        // Up to 150 rounds of 50 ms sleep; with advance, each round also moves the main looper's
        // clock by that much.
        repeat(150) {
            // The whole queue is searched, not only its head, so unrelated lines stay for other
            // waits.
            log.firstOrNull { it.startsWith(prefix) }?.let { log.remove(it); return it }
            shadowOf(Looper.getMainLooper()).idleFor(advance)
            Thread.sleep(50)
        }
        throw AssertionError("no log starting with '$prefix'")
    }

    /**
     * The transport info holds the link-local address fe80::1 with the given scope id and port,
     * which the log shows as fe80:0:0:0:0:0:0:1%scope.
     */
    private fun awareNetwork(scopeId: Int, port: Int) = NetworkCapabilities.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        .setTransportInfo(WifiAwareNetworkInfo(Inet6Address.getByAddress(null, InetAddress.getByName("fe80::1").address, scopeId), port, 6, emptyList()))
        .build()

    /** The subscriber discovers [announce] and the peer answers its election message with the same term (and [cipher]). */
    private fun electAsClient(subscriber: RecordingWifiAwareManager.Discovery, peer: PeerHandle, announce: String, cipher: String = "") {
        // The discovery payload is "ditto", the service name, "_" and the peer's announce string.
        subscriber.post { onServiceDiscovered(peer, "ditto${subscriber.serviceName}_$announce".toByteArray(), emptyList()) }
        // The election message goes out after its jitter.
        val term = await("WifiAwareSubscriber: Sending let_me_connect msg", Duration.ofMillis(200)).removeSuffix(".").substringAfterLast('.')
        // Answering with the same term makes the subscriber accept; the cipher suffix is appended
        // as is.
        subscriber.post { onMessageReceived(peer, "connect_ok.$announce.$term$cipher".toByteArray()) }
    }

    @Test
    fun policyStartsWifiAwareInTheForegroundRestartsItWhenItReturnsAndStopsItInTheBackground() {
        val ditto = startWithWifiAware()

        // The app's foreground and background reach the manager through the core.
        ditto.updateAppBackgroundForeground(true)
        // true brings the app to the foreground.
        await("DittoWifiAwareManager: startWifiAware()")
        // When Android turns Wi-Fi Aware off and on again, the platform is restarted.
        aware.setAvailable(false)
        // The broadcast makes the manager read availability again.
        app.sendBroadcast(Intent(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED))
        await("DittoWifiAwareManager: WiFi Aware NOT available")
        aware.setAvailable(true)
        app.sendBroadcast(Intent(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED))
        await("wifi aware: server go offline")
        // The restart comes after the server goes offline, once the looper has moved on.
        await("DittoWifiAwareManager: startWifiAware()", Duration.ofMillis(200))
        ditto.updateAppBackgroundForeground(false)
        await("DittoWifiAwareManager: stopWifiAware()")
    }

    @Test
    fun subscriberWinsTheElectionAndCreatesTheDataPathTheCoreAsksFor() {
        startWithWifiAware().updateAppBackgroundForeground(true)
        await("wifi aware: searching Online Ok")
        val subscriber = aware.subscribers.single()
        val peer = ShadowPeerHandle.newInstance()

        InternalDittoLogger(TestErrorFactory).minimumLogLevel = InternalDittoLogLevel.VERBOSE
        // With ".cs=1" in the reply, the network request logs cipher=1.
        electAsClient(subscriber, peer, "peerB", cipher = ".cs=1")
        await("wifi aware: peer appeared peerB")

        // The core asks for a data path: the subscriber requests the network with the cipher the peer
        // agreed to and reports it once Android has it.
        assertTrue(await("WifiAwareSubscriber: Subscriber requestNetwork: announce=peerB").contains("cipher=1,"))
        // Waits until the data path request has registered its network callback.
        val callback = eventually { networkCallbacks.singleOrNull() }
        val network = ShadowNetwork.newInstance(7)
        // Posting on the subscriber's looper delivers the network as Android would.
        subscriber.post {
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, awareNetwork(scopeId = 7, port = 4041))
        }
        // Scope id 7 and port 4041 from the capabilities appear in the core's message.
        await("wifi aware: network created for peerB at fe80:0:0:0:0:0:0:1%7 port 4041 protocol 6")
        await("WifiAwarePlatform: clientUpdatePeer(peerB, Connected)")
    }

    @Test
    fun publisherAcceptsANewerTermAndReportsTheResponderDataPath() {
        startWithWifiAware().updateAppBackgroundForeground(true)
        await("wifi aware: advertising Online Ok")
        val publisher = aware.publishers.single()
        val peer = ShadowPeerHandle.newInstance()

        // Term 3 is newer than this side's, so the publisher accepts and answers.
        publisher.post { onMessageReceived(peer, "let_me_connect.peerC.3".toByteArray()) }
        await("WifiAwarePublisher: Received let_me_connect - accept, sending connect_ok msg connect_ok.")

        val callback = eventually { networkCallbacks.singleOrNull() }
        val network = ShadowNetwork.newInstance(9)
        publisher.post {
            callback.onAvailable(network)
            // The responder's network carries port 0; the log reports only its scope id.
            callback.onCapabilitiesChanged(network, awareNetwork(scopeId = 9, port = 0))
        }
        await("wifi aware: scope id added 9")
        // Losing the network removes its scope id again.
        publisher.post { callback.onLost(network) }
        await("wifi aware: scope id removed 9")
    }

    @Test
    fun repeatedErrorsResetThePlatformAndResetsKeepTheirCooldown() {
        startWithWifiAware().updateAppBackgroundForeground(true)
        await("wifi aware: searching Online Ok")

        // Failed sends that belong to no peer count as errors; at the core's maximum the watchdog finds it stale.
        repeat(5) { aware.subscribers.single().post { onMessageSendFailed(99) } }
        await("DittoWifiAwareManager: Staleness detected in WiFi Aware.")
        await("WifiAwarePlatform: Resetting WiFi Aware platform.")
        // The reset starts a second subscribe session.
        eventually { aware.subscribers.getOrNull(1) }

        // A failed session soon after asks for another reset, which waits out the cooldown first.
        aware.subscribers[1].post { onSessionConfigFailed() }
        // Each round moves the looper 500 ms, letting the cooldown pass.
        await("WifiAwarePlatform: Reset within cooldown", Duration.ofMillis(500))
        await("WifiAwarePlatform: Resetting WiFi Aware platform.", Duration.ofMillis(500))
        // A third attach shows the second reset ran.
        eventually { aware.attached.getOrNull(2) }
    }

    @Test
    fun theHigherElectionTermWinsOnBothSides() {
        startWithWifiAware().updateAppBackgroundForeground(true)
        await("wifi aware: searching Online Ok")
        await("wifi aware: advertising Online Ok")
        val (publisher, subscriber) = aware.publishers.single() to aware.subscribers.single()
        val peer = ShadowPeerHandle.newInstance()

        // Each side asks the other with its own term; ours is 1 after the first message.
        subscriber.post { onServiceDiscovered(peer, "ditto${subscriber.serviceName}_peerD".toByteArray(), emptyList()) }
        await("WifiAwareSubscriber: Sending let_me_connect msg", Duration.ofMillis(200))
        // Their term 1 equals ours, so the publisher ignores it.
        publisher.post { onMessageReceived(peer, "let_me_connect.peerD.1".toByteArray()) }
        await("WifiAwarePublisher: Received let_me_connect - outdated, ignore their term: 1 my term: 1")
        // A reply with term 0 is older than ours and is ignored.
        subscriber.post { onMessageReceived(peer, "connect_ok.peerD.0".toByteArray()) }
        await("WifiAwareSubscriber: Received connect_ok msg - outdated")

        // A newer term makes this side the server, and our own election stops.
        publisher.post { onMessageReceived(peer, "let_me_connect.peerD.2".toByteArray()) }
        await("WifiAwarePublisher: Received let_me_connect - accept")
        // The subscriber ends its election task after the publisher has accepted.
        await("WifiAwareSubscriber: Election done, terminating task role = ", Duration.ofMillis(500))
    }

    @Test
    fun withoutAFreeDataPathNeitherSideStartsOne() {
        startWithWifiAware().updateAppBackgroundForeground(true)
        await("wifi aware: searching Online Ok")
        await("wifi aware: advertising Online Ok")
        val (publisher, subscriber) = aware.publishers.single() to aware.subscribers.single()
        val peer = ShadowPeerHandle.newInstance()
        // From here the shadow reports no free data path.
        aware.freeDataPaths = 0

        publisher.post { onMessageReceived(peer, "let_me_connect.peerE.5".toByteArray()) }
        await("WifiAwarePublisher: Received let_me_connect from peerE but cannot accept - no available data paths.")
        // The subscriber wins the election, but the peer is reported as not connected.
        electAsClient(subscriber, peer, "peerF")
        await("wifi aware: peer did not connect peerF")
        // Neither side requested a network.
        assertTrue(networkCallbacks.isEmpty())
    }
}
