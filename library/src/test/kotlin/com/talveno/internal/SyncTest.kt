/*
 * Covers sync and its companions on Robolectric: starting and stopping sync, subscriptions,
 * transport condition callbacks, presence between two instances in one process, connection request
 * handling, authentication, data streams, disk usage, small peer info and peer metadata. signedIn
 * opens an instance with a server connection and logs in with the development provider, which is
 * what lets sync start; plain open() instances are refused. Waits go through next, a 5 s poll that
 * yields null on timeout, and peersSeenBy, which waits up to 5 s for the first presence graph that
 * has a remote peer. Two-instance tests start sync on both and let presence find the other before
 * checking.
 */
package com.talveno.internal

import com.talveno.internal.error.InternalDittoErrorReason.ActivationErrorReason
import com.talveno.internal.error.InternalDittoErrorReason.DataStreamsErrorReason
import com.talveno.internal.error.InternalDittoErrorReason.SmallPeerInfoErrorReason
import com.talveno.internal.error.InternalDittoErrorReason.StoreErrorReason
import com.talveno.internal.error.InternalDittoErrorReason.ValidationErrorReason
import com.talveno.internal.serialization.toCborOrThrow
import com.talveno.internal.serialization.toJson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SyncTest : HostTest() {
    /**
     * Logging in activates the instance; without it sync.start() fails with NotActivatedError.
     */
    private fun signedIn(): InternalDitto<TestError> = open(InternalDittoConfig.Connect.Server("https://localhost")).also {
        runBlocking { it.auth!!.login("token", InternalDittoAuthenticationProvider.development()) }
    }

    /**
     * Returns null on timeout, so callers that use !! fail instead of waiting forever.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T? = poll(5, TimeUnit.SECONDS)

    private fun peersSeenBy(ditto: InternalDitto<TestError>) = runBlocking {
        // Takes the first graph that lists any remote peer and returns its remote peers.
        withTimeout(5000) { ditto.presence.observe().first { it.remotePeers.isNotEmpty() } }.remotePeers
    }

    @Test
    fun syncStartsOnlyOnAnActivatedInstance() {
        val refused = assertThrows(TestError::class.java) { open().sync.start() }
        assertTrue(refused.reason is ActivationErrorReason.NotActivatedError)

        val ditto = signedIn()
        ditto.sync.start()
        assertTrue(ditto.sync.isActive)
        ditto.sync.stop()
        assertFalse(ditto.sync.isActive)
    }

    @Test
    fun subscriptionsAreRegisteredListedAndCancelled() {
        val sync = open().sync
        // The CBOR arguments are kept and shown again as the JSON string checked below.
        val subscription = sync.registerSubscription("SELECT * FROM cars WHERE year > :year", mapOf("year" to 2000).toCborOrThrow())
        assertEquals(setOf(subscription), sync.subscriptions)
        assertEquals("SELECT * FROM cars WHERE year > :year", subscription.queryString)
        assertEquals("""{"year":2000}""", subscription.queryArgumentsJsonString)

        subscription.close()
        assertTrue(sync.subscriptions.isEmpty())
        // Only queries can be subscribed to; a DELETE is refused at registration.
        val invalid = assertThrows(TestError::class.java) { sync.registerSubscription("DELETE FROM cars") }
        assertTrue(invalid.reason is StoreErrorReason.QueryNotSupported)
    }

    @Test
    fun transportConditionChangesReachTheCallback() {
        val ditto = signedIn()
        ditto.updateTransportConfig { peerToPeer { bluetoothLe { enabled = true } } }
        val conditions = LinkedBlockingQueue<Pair<InternalDittoTransportCondition, InternalDittoConditionSource>>()
        // The callback is set before sync starts, so the conditions that follow are caught.
        ditto.callback = object : InternalDittoTransportConditionChangedCallback {
            override fun transportConditionDidChange(condition: InternalDittoTransportCondition, source: InternalDittoConditionSource) {
                conditions += condition to source
            }
        }
        ditto.sync.start()
        // false puts the app in the background, which must yield AppInBackground.
        ditto.updateAppBackgroundForeground(false)
        // The BLE platform reports its own conditions too; the one the app's background causes arrives among them.
        val background = generateSequence { conditions.next() }.first { it.first == InternalDittoTransportCondition.AppInBackground }
        assertEquals(InternalDittoConditionSource.Bluetooth, background.second)
    }

    @Test
    fun startedInstancesSeeEachOtherInPresenceWithTheirMetadata() {
        val a = signedIn()
        val b = signedIn()
        // The metadata is set before sync starts, and b must see it in a's presence entry.
        a.presence.peerMetadata = mapOf("role" to "sensor").toJson()
        a.sync.start()
        b.sync.start()

        val seen = peersSeenBy(b).single()
        assertEquals(a.presence.graph.localPeer.peerKey, seen.peerKey)
        assertEquals(mapOf("role" to "sensor").toJson(), seen.peerMetadata)
        // Presence is checked both ways: a also lists b as its only remote peer.
        assertEquals(b.presence.graph.localPeer.peerKey, a.presence.graph.remotePeers.single().peerKey)
    }

    @Test
    fun aDeniedConnectionRequestKeepsPeersApart() {
        val a = signedIn()
        val b = signedIn()
        val asked = LinkedBlockingQueue<String>()
        b.presence.connectionRequestHandler = object : InternalDittoPresence.ConnectionRequestHandler<TestError> {
            // Denies every request and records the key of the peer that asked.
            override suspend fun handleConnectionRequest(request: InternalDittoConnectionRequest<TestError>) =
                InternalDittoConnectionRequestAuthorization.Deny.also { asked += request.peerKey }
        }
        b.sync.start()
        a.sync.start()
        // The request b received came from a.
        assertEquals(a.presence.graph.localPeer.peerKey, asked.next())
        // After the denial neither instance lists the other.
        assertTrue(a.presence.graph.remotePeers.isEmpty())
        assertTrue(b.presence.graph.remotePeers.isEmpty())
    }

    @Test
    fun loginStatusAndLogout() = runBlocking {
        val auth = open(InternalDittoConfig.Connect.Server("https://localhost")).auth!!
        val required = LinkedBlockingQueue<Double>()
        // The handler gets the seconds left; with no login yet, the first call reports 0.0.
        auth.expirationHandler = { _, seconds -> required += seconds }
        assertEquals(0.0, required.next())

        // An empty token is refused, but not with an activation reason.
        val refused = assertThrows(TestError::class.java) { runBlocking { auth.login("", InternalDittoAuthenticationProvider.development()) } }
        assertFalse(refused.reason is ActivationErrorReason)
        auth.login("token", InternalDittoAuthenticationProvider.custom("portal"))
        // With the custom provider "portal", the user id is the provider name and token joined by
        // "/".
        val status = withTimeout(5000) { auth.observeStatus().first { it.isAuthenticated } }
        assertEquals("portal/token", status.userId)

        auth.logout()
        assertFalse(auth.status.isAuthenticated)
    }

    @Test
    fun aStreamCarriesBytesBothWaysUntilClosed() = runBlocking {
        val a = signedIn()
        val b = signedIn()
        a.sync.start()
        b.sync.start()
        // a's view of b provides the key to connect to.
        val bKey = peersSeenBy(a).single().peerKey
        val atB = LinkedBlockingQueue<ByteArray>()
        val atA = LinkedBlockingQueue<ByteArray>()
        val bStreams = LinkedBlockingQueue<InternalDittoStream<TestError>>()
        // b opens every candidate on "chat", keeps the stream and queues each payload it receives.
        b.datastreamsEndpoint.bindTopic("chat") { candidate -> bStreams += candidate.open { atB += it.payload() } }

        val aStream = a.datastreamsEndpoint.connect(bKey, "chat").open { atA += it.payload() }
        aStream.send(byteArrayOf(1, 2)).changed()
        assertArrayEquals(byteArrayOf(1, 2), atB.next())
        // b's stream exists only once its candidate has been opened.
        val bStream = bStreams.next()!!
        bStream.send(byteArrayOf(3))
        assertArrayEquals(byteArrayOf(3), atA.next())

        // Closing on a's side reports ClosedByLocal there and ClosedByRemote on b, after which b's
        // sends fail.
        assertEquals(InternalDittoStreamStatus.ClosedByLocal, aStream.closeSync())
        assertEquals(InternalDittoStreamStatus.ClosedByRemote, bStream.closed())
        assertEquals(InternalDittoSendStatus.Failed, bStream.send(byteArrayOf(4)).currentStatus())

        // A candidate dropped before it opens leaves the other side nothing to open.
        val late = LinkedBlockingQueue<InternalDittoStreamCandidate<TestError>>()
        b.datastreamsEndpoint.bindTopic("late") { late += it }
        // The stream is closed before b opens the candidate, so opening it fails with a
        // DataStreamsErrorReason.
        a.datastreamsEndpoint.connect(bKey, "late").close()
        val refused = assertThrows(TestError::class.java) { late.next()!!.open { } }
        assertTrue(refused.reason is DataStreamsErrorReason)
    }

    @Test
    fun diskUsageWalksThePersistenceDirectory() = runBlocking {
        val ditto = open()
        val file = folder.newFile("data.bin").apply { writeBytes(ByteArray(1000)) }
        // The baseline includes what the instance already wrote to its persistence directory.
        val before = ditto.diskUsage.getItem().sizeInBytes
        ditto.store.newAttachment(file.path)
        // The attachment adds exactly the file's 1000 bytes, and the first observed value agrees.
        assertEquals(before + 1000, ditto.diskUsage.getItem().sizeInBytes)
        assertEquals(before + 1000, withTimeout(5000) { ditto.diskUsage.observe().first() }.sizeInBytes)
    }

    @Test
    fun smallPeerInfoAndPeerMetadataKeepValidJsonObjectsOnly() {
        val ditto = open()
        val info = ditto.smallPeerInfo
        info.setEnabled(true)
        info.setMetadata(mapOf("site" to "north", "floors" to 3, "closed" to null))
        assertTrue(info.isEnabled())
        // Null values are kept and whole numbers read back as Long.
        assertEquals(mapOf("site" to "north", "floors" to 3L, "closed" to null), info.getMetadata())
        // Metadata JSON must be an object; an array is NotADictionary.
        val notAnObject = assertThrows(TestError::class.java) { info.setMetadataJsonString("[1]") }
        assertTrue(notAnObject.reason is SmallPeerInfoErrorReason.NotADictionary)

        // Peer metadata bytes must be valid JSON, so "{" is InvalidJson.
        val badJson = assertThrows(TestError::class.java) { ditto.presence.peerMetadataJsonBytes = "{".encodeToByteArray() }
        assertTrue(badJson.reason is ValidationErrorReason.InvalidJson)
    }
}
