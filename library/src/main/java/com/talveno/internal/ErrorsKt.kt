/*
 * Formats LMDB return codes, adding the code's name when LMDBErrorCode recognises it, and reads
 * the native error message through the FFI layer.
 */
package com.talveno.internal

import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.ditto_error_message

internal fun getFormattedLMDBErrorCode(returnCode: Int): String {
  val errCode = LMDBErrorCode.fromInt(returnCode)
  val errCodeString = "Error code: $returnCode"
  return if (errCode == null) errCodeString else "$errCodeString ($errCode)"
}

internal fun getErrorMessage(): String? {
  val pointer = ditto_error_message()
  return if (pointer != null) pointer.consumeToKString() else null
}

internal fun getFormattedErrorMessage(): String {
  val errMsg = getErrorMessage()
  // An absent message gives an empty string, so the result can be appended to other text without a
  // null check.
  return if (errMsg == null) "" else ". Error message: $errMsg"
}
