/*
 * Declares a band constant that is visible only inside this file.
 */
package com.talveno.internal.transports

private const val WIFI_BAND_5_GHZ = 2
