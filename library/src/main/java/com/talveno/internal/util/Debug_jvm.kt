package com.talveno.internal.util

/**
 * Returns a value indicating whether this is a debug build
 */
@PublishedApi
internal val isDebugBuild: Boolean = Unit::class.java.desiredAssertionStatus()

/** Returns a value indicating whether if assertion is enabled for this build or not */
@PublishedApi
internal val isAssertEnabled: Boolean
    get() = AssertionMarkerInterface::class.java.desiredAssertionStatus()
