package com.talveno.internal

import java.io.File
import java.io.InputStream

/**
 * Copies the rest of the stream into a new temporary file and returns that file.
 */
internal fun InputStream.copyToTempFile(): File {
    val file = File.createTempFile("ditto-attachment", null)
    file.outputStream().use { copyTo(it) }
    return file
}
