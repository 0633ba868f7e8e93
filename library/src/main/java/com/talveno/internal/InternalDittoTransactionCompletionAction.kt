/*
 * Lists the two ways a transaction can finish: commit or roll back.
 */
package com.talveno.internal

enum class InternalDittoTransactionCompletionAction {
    Commit,
    Rollback;
}
