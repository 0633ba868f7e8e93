package com.talveno.internal.transports

/**
 * Which side of a Wi-Fi Aware data path (NDP) this device took.
 */
enum class WifiAwareDataPathRole {
    /**
     * This device requested the NDP and is the initiator.
     */
    Initiator,
    /**
     * This device accepted an NDP request and is the responder.
     */
    Responder
}
