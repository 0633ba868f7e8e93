/*
 * Makes the JDK atomic long available in this package under the name AtomicLong.
 */
@file:JvmName("AtomicLong_commonJvmKt")

package com.talveno.internal.util

internal typealias AtomicLong = java.util.concurrent.atomic.AtomicLong
