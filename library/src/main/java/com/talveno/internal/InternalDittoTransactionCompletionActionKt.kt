/*
 * Maps transaction completion actions between the Kotlin enum and the native enum, case for case
 * in each direction.
 */
package com.talveno.internal

import com.talveno.dittoffi.dittoffi_transaction_completion_action

/**
 * The when expression covers every Kotlin case, so adding a case to the enum without mapping it
 * here fails to compile.
 */
internal fun InternalDittoTransactionCompletionAction.toFfi(): dittoffi_transaction_completion_action =
    when (this) {
        InternalDittoTransactionCompletionAction.Commit ->
            dittoffi_transaction_completion_action.Commit

        InternalDittoTransactionCompletionAction.Rollback ->
            dittoffi_transaction_completion_action.Rollback
    }

/**
 * Commit and Rollback map across directly. Any other native value throws NotImplementedError with
 * that value in the message.
 */
internal fun dittoffi_transaction_completion_action.fromFfi(): InternalDittoTransactionCompletionAction =
    when (this) {
        dittoffi_transaction_completion_action.Commit ->
            InternalDittoTransactionCompletionAction.Commit

        dittoffi_transaction_completion_action.Rollback ->
            InternalDittoTransactionCompletionAction.Rollback

        else ->
            throw NotImplementedError("Unknown `dittoffi_transaction_completion_action_t` case: $this")
    }
