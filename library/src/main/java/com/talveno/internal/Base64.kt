/*
 * Converts bytes to and from unpadded base64 by calling native encode and decode functions;
 * encoding builds a native array in a temporary scope.
 */
package com.talveno.internal

import com.talveno.dittoffi.Base64PaddingMode
import com.talveno.dittoffi.MemScope
import com.talveno.dittoffi.TODONullptr
import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.consumeToUByteArrayOrNull
import com.talveno.dittoffi.dittoffi_base64_encode
import com.talveno.dittoffi.dittoffi_try_base64_decode

fun base64Encode(bytes: UByteArray): String {
    // The scope owns the native array built from bytes, and clearImpl runs in finally so it is
    // cleared whether encoding returns or throws.
    val scope = MemScope()
    try {
        val arr = scope.toDynamicArrayAllocCValue(bytes)
        return dittoffi_base64_encode(arr, Base64PaddingMode.Unpadded).consumeToKString()
    } finally {
        scope.clearImpl()
    }
}

fun base64Decode(string: String): UByteArray {
    val arr =
        dittoffi_try_base64_decode(string, Base64PaddingMode.Unpadded).consumeToUByteArrayOrNull()
    if (arr != null) {
        return arr
    } else {
        TODONullptr()
    }
}
