/*
 * Plain JVM tests, with no Robolectric runner, of the foundations the instance builds on. They
 * cover unpadded base64 round trips and the mapping of core error codes to error reasons. They
 * also cover the CBOR format with class encoding and unknown keys, the conversion of system
 * parameters to and from CBOR, and round trips of both connect variants of the config. The last
 * test covers the pointer wrappers: a consumable pointer may be consumed once, and an unowned
 * pointer can't be used after invalidation or invalidated while in use.
 */
package com.talveno.internal

import com.talveno.dittoffi.dittoffi_error_code
import com.talveno.dittoffi.ffiError
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.error.fromFfi
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.internal.serialization.cbor.Cbor
import com.talveno.internal.serialization.decodeDittoConfigFromCBOR
import com.talveno.internal.serialization.encodeDittoConfigToCBOR
import com.talveno.internal.serialization.toSystemParametersCborOrThrow
import com.talveno.internal.serialization.toSystemParametersMap
import com.talveno.internal.util.ConsumableCPointer
import com.talveno.internal.util.UnownedCPointer
import com.talveno.kotlinx.cinterop.CPointer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FoundationTest {
    @Test
    fun base64RoundTripsAttachmentTokenBytes() {
        // Unsigned bytes, so 254 and 255 exercise values that don't fit a signed byte.
        val bytes = ubyteArrayOf(0u, 1u, 254u, 255u, 62u, 63u)
        val text = base64Encode(bytes)
        assertTrue("unpadded: $text", !text.endsWith("="))
        assertArrayEquals(bytes.asByteArray(), base64Decode(text).asByteArray())
    }

    @Test
    fun coreErrorsMapToTheirReasons() {
        val cases = mapOf(
            dittoffi_error_code.IoNotFound to InternalDittoErrorReason.IoErrorReason.IoNotFound("missing"),
            dittoffi_error_code.ActivationNotActivated to InternalDittoErrorReason.ActivationErrorReason.NotActivatedError("missing"),
            dittoffi_error_code.ValidationInvalidJson to InternalDittoErrorReason.ValidationErrorReason.InvalidJson("missing"),
        )
        for ((code, reason) in cases) {
            // Each code maps to its reason, with the message carried into the reason.
            val error = TestErrorFactory.fromFfi(ffiError(code, "missing"))
            assertEquals(reason, error.reason)
        }
        // A code with no specific mapping, here Internal, gives UnknownErrorReason.
        val unknown = TestErrorFactory.fromFfi(ffiError(dittoffi_error_code.Internal, "odd"))
        assertTrue(unknown.reason is InternalDittoErrorReason.UnknownErrorReason)
    }

    @Serializable
    data class Sample(val name: String, val count: Long, val bytes: ByteArray, val tags: List<String>, val note: String? = null)

    @Serializable
    data class Named(val id: String)

    @Test
    fun cborFormatRoundTripsClassesAndSkipsUnknownKeys() {
        /**
         * encodeDefaults writes the null note, ignoreUnknownKeys lets Named skip "other", and
         * isAlwaysUseByteString encodes the ByteArray as a CBOR byte string.
         */
        val cbor = Cbor { encodeDefaults = true; ignoreUnknownKeys = true; isAlwaysUseByteString = true }
        val sample = Sample("a", -300, byteArrayOf(1, 2), listOf("x", "y"))
        val decoded = cbor.decodeFromByteArray(Sample.serializer(), cbor.encodeToByteArray(Sample.serializer(), sample))
        /**
         * ByteArray fields compare by reference in a data class, so the decoded array is copied in
         * before comparing and checked for content on the next line.
         */
        assertEquals(sample.copy(bytes = decoded.bytes), decoded)
        assertArrayEquals(sample.bytes, decoded.bytes)
        /**
         * A map of strings encodes with the same shape as a class, giving Named's field plus an
         * extra key.
         */
        val withExtraKey = cbor.encodeToByteArray(MapSerializer(String.serializer(), String.serializer()), mapOf("id" to "b", "other" to "z"))
        assertEquals(Named("b"), cbor.decodeFromByteArray(Named.serializer(), withExtraKey))
        /**
         * Without ignoreUnknownKeys, the extra key makes decoding fail.
         */
        assertTrue(runCatching { Cbor { }.decodeFromByteArray(Named.serializer(), withExtraKey) }.isFailure)
    }

    @Test
    fun systemParametersBecomeCborAndBackAndRejectWhatTheCoreCannotTake() {
        val params = mapOf("limit" to 5, "offset" to -3, "ratio" to 0.5f, "name" to "x", "nested" to mapOf("flags" to listOf(true, false)))
        val cbor = params.toSystemParametersCborOrThrow()
        // The non-negative Int comes back as the ULong 5, the negative one as the Long -3, and the
        // Float 0.5 as a Double; strings, nested maps and lists keep their shape.
        assertEquals(mapOf("limit" to 5uL, "offset" to -3L, "ratio" to 0.5, "name" to "x", "nested" to mapOf("flags" to listOf(true, false))), cbor.toSystemParametersMap())
        // A null value, NaN, a byte array and a map with non-string keys are each rejected with
        // IllegalArgumentException.
        for (bad in listOf(mapOf("a" to null), mapOf("a" to Double.NaN), mapOf("a" to byteArrayOf(1)), mapOf("a" to mapOf(1 to 2)))) {
            assertThrows(IllegalArgumentException::class.java) { bad.toSystemParametersCborOrThrow() }
        }
    }

    @Test
    fun configRoundTripsThroughCbor() {
        val config = InternalDittoConfig("db", InternalDittoConfig.Connect.Server("https://example.invalid"), "/data/ditto")
        assertEquals(config, decodeDittoConfigFromCBOR(TestErrorFactory, encodeDittoConfigToCBOR(TestErrorFactory, config)))
        val peers = config.copy(connect = InternalDittoConfig.Connect.SmallPeersOnly("key"))
        // The small-peers connect variant with its key also survives the round trip.
        assertEquals(peers, decodeDittoConfigFromCBOR(TestErrorFactory, encodeDittoConfigToCBOR(TestErrorFactory, peers)))
    }

    @Test
    fun pointersAreConsumedOnceAndInvalidatedPointersRefuseUse() {
        val consumable = ConsumableCPointer(CPointer<CDitto>(Any()))
        consumable.consume()
        // A second consume fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { consumable.consume() }

        val unowned = UnownedCPointer(CPointer<CDitto>(Any()))
        // withPointer returns the block's result.
        assertEquals(1, unowned.withPointer { 1 })
        unowned.invalidate()
        // After invalidation, tryWithPointer gives null instead of running the block, and
        // withPointer throws.
        assertNull(unowned.tryWithPointer { 1 })
        assertThrows(IllegalStateException::class.java) { unowned.withPointer { 1 } }

        val held = UnownedCPointer(CPointer<CDitto>(Any()))
        // Invalidating from inside withPointer, while the pointer is in use, fails with
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { held.withPointer { held.invalidate() } }
    }
}
