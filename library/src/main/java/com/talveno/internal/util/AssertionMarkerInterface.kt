package com.talveno.internal.util

/**
 * Used to decide if assertions are enabled or not.
 */
internal class AssertionMarkerInterface
