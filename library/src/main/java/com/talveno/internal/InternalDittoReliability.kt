/*
 * Converts reliability settings between this enum and the FFI's Reliability type in both
 * directions, so callers pass one form across the native boundary and read the other back.
 */
package com.talveno.internal

import com.talveno.dittoffi.Reliability

import kotlin.jvm.JvmStatic

public enum class InternalDittoReliability {

	/**
	 * Without reliability guarantees
	 */
	Unreliable,

	/**
	 * With reliability guarantees
	 */
	Reliable;

	companion object {
		@JvmStatic
		internal fun fromFfiReliability(ffiReliability: Reliability): InternalDittoReliability {

			// Any FFI value other than the two listed reaches the else branch and throws
			// IllegalArgumentException.
			return when(ffiReliability) {
				Reliability.Reliable -> Reliable
				Reliability.Unreliable -> Unreliable
				else -> throw IllegalArgumentException("Not a `Reliability`!")
			}
		}
	}

	internal fun toFfiReliability(): Reliability {
		return when(this) {
			Unreliable -> Reliability.Unreliable
			Reliable -> Reliability.Reliable
		}
	}
}
