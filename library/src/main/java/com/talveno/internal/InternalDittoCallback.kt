/*
 * Adds nothing to InternalDittoTransportConditionChangedCallback, so implementing it means
 * implementing only that callback.
 */
package com.talveno.internal

interface InternalDittoCallback : InternalDittoTransportConditionChangedCallback
