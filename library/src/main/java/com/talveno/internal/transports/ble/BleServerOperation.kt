/*
 * Sealed root of server operations; subclasses must share its module and package.
 */
package com.talveno.internal.transports.ble

sealed class BleServerOperation
