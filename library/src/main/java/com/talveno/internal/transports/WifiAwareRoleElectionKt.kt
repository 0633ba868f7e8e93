@file:JvmName("WifiAwareRoleElectionKt")

package com.talveno.internal.transports

/** URL-safe base64 alphabet (A-Z, a-z, 0-9, `-`, `_`). */
private const val BASE64_URL_SAFE_ALPHABET: String = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

/**
 * Decodes a single base64url-safe character to its 0..63 value, or null
 * when the character isn't in the alphabet.
 */
private fun decodeBase64UrlSafeChar(c: Char): Int? {
    val idx = BASE64_URL_SAFE_ALPHABET.indexOf(c)
    return if (idx >= 0) idx else null
}

/**
 * Pulls the canonical peer-identity string out of an announce value.
 *
 * Walks the TLV records looking for `network_id` (tag 2) and returns it
 * prefixed `"nid:<value>"` when it is exactly 6 characters long.
 *
 * Returns the raw [announce] when the tag is missing, has another length,
 * or the record structure can't be parsed.
 */
internal fun canonicalPeerIdentity(announce: String): String {
    var i = 0
    while (i < announce.length) {
        // Each record starts with one char whose 0..63 value carries the length type in bits 4-5
        // and the tag in bits 0-3.
        val tagNum = decodeBase64UrlSafeChar(announce[i]) ?: return announce
        i++
        val tlsType = tagNum shr 4
        val tag = tagNum and 0xF
        val cur =
            when (tlsType) {
                TLS_LENGTH_ONE -> 1
                TLS_LENGTH_FOLLOWS, TLS_LENGTH_FOLLOWS_TRUNCATION_ALLOWED -> {
                    if (i >= announce.length) return announce
                    // The length is a single char, so a record value holds at most 63 chars.
                    val n = decodeBase64UrlSafeChar(announce[i]) ?: return announce
                    i++
                    n
                }
                else -> return announce
            }
        var end = i + cur
        if (end > announce.length) {
            // Only the truncation-allowed type may run past the end. Any other overrun is treated
            // as unparseable.
            if (tlsType != TLS_LENGTH_FOLLOWS_TRUNCATION_ALLOWED) return announce
            // Truncated record: use what is left of the announce.
            end = announce.length
        }
        // The first network_id record decides the result. Records after it are never read.
        if (tag == TAG_NETWORK_ID) {
            val value = announce.substring(i, end)
            // Only a network_id of exactly 6 chars is used as the identity.
            if (value.length == NETWORK_ID_B64_LENGTH) return "nid:$value"
            // Otherwise keep the raw announce as the identity.
            return announce
        }
        i = end
    }
    // No `network_id` tag found — keep the raw announce as the bucket key.
    return announce
}

/** Record length is given by the next character. */
private const val TLS_LENGTH_FOLLOWS = 0x00

/** Record length is one character. */
private const val TLS_LENGTH_ONE = 0x01

/** Record length is given by the next character; the value may be truncated. */
private const val TLS_LENGTH_FOLLOWS_TRUNCATION_ALLOWED = 0x02

private const val TAG_NETWORK_ID = 0x02

/** `network_id` is exactly 6 base64url-safe characters. */
private const val NETWORK_ID_B64_LENGTH = 6
