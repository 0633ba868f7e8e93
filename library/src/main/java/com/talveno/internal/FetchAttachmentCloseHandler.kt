/*
 * Closes the given attachment fetcher when invoked, ignoring any throwable passed in.
 */
package com.talveno.internal

internal class FetchAttachmentCloseHandler(
    private val fetcher: InternalDittoAttachmentFetcher<*>,
) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        fetcher.close()
    }
}
