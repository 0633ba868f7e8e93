/*
 * Resends a let_me_connect vote request to one Wi-Fi Aware peer on the subscriber's background
 * handler until the election for that peer's announce leaves the candidate role. Each run first
 * checks that the subscriber is open, that the platform's current election state is the same
 * object this task was built for, and that the peer entry is still current. Each send takes the
 * next message id from the subscriber and raises the election term. The task then reposts itself
 * under the election-state token.
 */
package com.talveno.internal.transports

import android.net.wifi.aware.PeerHandle
import android.os.Build
import com.talveno.internal.InternalDittoLog
import java.util.concurrent.ThreadLocalRandom

/**
 * Scheduled retry of a let_me_connect message while the local node is
 * still a candidate in the election for this peer.
 */
class RoleNegotiationTask(
    private val subscriber: WifiAwareSubscriber,
    private val announce: String,
    private val newState: NodeElectState,
    private val discoveredPeer: WifiAwareSubscriberPeerRegistry.Peer,
    private val discoveryCallback: WifiAwareSubscriber.SubscriberDiscoveryCallback,
    private val peerHandle: PeerHandle,
) : Runnable {
    override fun run() {
        subscriber.checkOnHandlerThread()
        if (subscriber.closed.get()) return
        // No election state for this announce means there is nothing to negotiate, and returning
        // here without reposting ends the retry chain.
        val currentElectState = subscriber.platform.getNodeElectState(announce) ?: return

        // Reference identity is used, so a replacement election state or peer entry makes this
        // task stale even if the fields are equal.
        if (currentElectState !== newState || !subscriber.discoveredPeers.isCurrentPeer(announce, discoveredPeer)) {
            InternalDittoLog.v("WifiAwareSubscriber", "Ignoring stale role-negotiation task for $announce")
            return
        }
        if (currentElectState.role !is NodeRole.Candidate) {
            InternalDittoLog.d(
                "WifiAwareSubscriber",
                "Election done, terminating task role = ${currentElectState.role}",
            )
            return
        }

        if (currentElectState.reschedule) {
            // A reschedule was requested: skip this round and retry after
            // the backoff window.
            InternalDittoLog.d("WifiAwareSubscriber", "Rescheduling election task")
            // The flag is cleared so the next run sends instead of deferring again.
            currentElectState.reschedule = false
            subscriber.backgroundHandler.postDelayed(
                this,
                newState.electionTaskToken,
                NEGOTIATION_RETRY_INITIAL_MS +
                    ThreadLocalRandom.current().nextLong(0, NEGOTIATION_RETRY_JITTER_MS),
            )
            return
        }

        val msgId = subscriber.msgIdCounter
        subscriber.msgIdCounter = msgId + 1
        // The term rises on every send, so a state at term 3 sends term 4.
        currentElectState.term = currentElectState.term + 1
        val term = currentElectState.term
        // Compose `let_me_connect.<localAnnounce>.<term>` and (on API 33+,
        // for peers not marked as legacy cipher) append `.cs=<bitmask>`.
        var localCipherMask = 0
        if (!subscriber.platform.isPeerLegacyCipher(announce)) {
            // A second round after a cipher-suite attempt still finds a candidate, so the peer is
            // treated as legacy and gets plain messages from then on.
            if (discoveredPeer.cipherAttempted) {
                subscriber.platform.markPeerAsLegacyCipher(announce)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val chars = subscriber.platform.characteristics
                localCipherMask = chars?.supportedCipherSuites ?: 0
                // A zero mask, from null characteristics or no suites, leaves the attempt unmarked
                // so a later round can try again.
                discoveredPeer.cipherAttempted = localCipherMask != 0
            }
        }
        val voteRequestMsg =
            if (localCipherMask != 0) {
                "let_me_connect.${discoveryCallback.localAnnounce}.$term.cs=$localCipherMask"
            } else {
                "let_me_connect.${discoveryCallback.localAnnounce}.$term"
            }

        InternalDittoLog.d("WifiAwareSubscriber", "Sending let_me_connect msg $voteRequestMsg")
        discoveredPeer.lastMsgId = msgId
        try {
            // With a null session nothing is sent and no error is recorded, but the task still
            // reposts below.
            subscriber.discoverySession?.sendMessage(
                peerHandle,
                msgId,
                voteRequestMsg.toByteArray(),
            )
        } catch (e: Exception) {
            InternalDittoLog.w(
                "WifiAwareSubscriber",
                "Exception sending role negotiation message for peer $announce.",
                e,
            )
            subscriber.recordErrorEvent()
        }

        // nextLong excludes its upper bound, so each retry fires 2000 to 4999 ms later.
        subscriber.backgroundHandler.postDelayed(
            this,
            newState.electionTaskToken,
            NEGOTIATION_RETRY_INITIAL_MS +
                ThreadLocalRandom.current().nextLong(0, NEGOTIATION_RETRY_JITTER_MS),
        )
    }

    companion object {
        /**
         * Retry window: 2 seconds plus a 0..3 second random jitter.
         */
        private const val NEGOTIATION_RETRY_INITIAL_MS = 2000L
        private const val NEGOTIATION_RETRY_JITTER_MS = 3000L
    }
}
