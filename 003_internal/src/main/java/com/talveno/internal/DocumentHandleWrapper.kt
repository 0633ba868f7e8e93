package com.talveno.internal

import com.talveno.dittoffi.ditto_document_free
import com.talveno.dittoffi.jvm.CDocument
import com.talveno.kotlinx.cinterop.CPointer

/**
 * A protector against C memory leaks. `DocumentHandleWrapper` will clean up its handle
 * when it gets GC'd.
 */
class DocumentHandleWrapper(val docPtr: CPointer<CDocument>) {
    /**
     * WARNING: In Kotlin / Java, this is not guaranteed to ever be called.
     */
    protected fun finalize() {
        // Frees docPtr, so no one else may use or free it once this wrapper is unreachable.
        ditto_document_free(docPtr)
    }
}
