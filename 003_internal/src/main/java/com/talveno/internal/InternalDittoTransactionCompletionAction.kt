package com.talveno.internal

/**
 * The Kotlin-side counterpart of the FFI transaction completion action.
 */
internal enum class InternalDittoTransactionCompletionAction {
    Commit,
    Rollback;
}
