@file:JvmName("WeakReference_commonJvmKt")

package com.talveno.internal.util
