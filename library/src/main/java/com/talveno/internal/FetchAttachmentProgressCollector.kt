/*
 * Forwards fetch progress and total byte counts to a suspend callback, but only after the shared
 * barrier has been completed.
 */
package com.talveno.internal

import kotlinx.coroutines.CompletableDeferred

internal class FetchAttachmentProgressCollector(
    private val barrier: CompletableDeferred<Unit>,
    private val onFetchProgress: suspend (ULong, ULong) -> Unit,
) {
    suspend operator fun invoke(progress: ULong, totalBytes: ULong) {
        // Wait for object construction to finish
        barrier.await()
        onFetchProgress(progress, totalBytes)
    }
}
