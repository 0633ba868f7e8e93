/*
 * Gives callers one file API through extensions and helpers on java.io.File: the write and copy
 * helpers turn thrown exceptions into errors made by the given InternalDittoErrorFactory, while
 * the others add no error handling of their own.
 */
package com.talveno.internal.util

import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.InternalDittoErrorReason
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.io.FileAlreadyExistsException
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlin.io.readBytes
import kotlin.io.readLines
import kotlin.io.resolve
import kotlin.io.writeBytes
import kotlin.io.writeText

fun File.resolve(relative: String): File = this.resolve(relative)

fun File.readBytes(): ByteArray = this.readBytes()

fun File.readLines(): List<String> = this.readLines()

/**
 * Any Throwable from the write, not only IOException, is rethrown as an IoOperationFailed error
 * holding the file path and the original cause.
 */
fun File.writeBytes(errorFactory: InternalDittoErrorFactory<*>, bytes: ByteArray) {
    try {
        this.writeBytes(bytes)
    } catch (e: Throwable) {
        throw errorFactory.createError(
            InternalDittoErrorReason.IoErrorReason.IoOperationFailed(
                "Failed to write bytes to file $path",
                e,
            ),
        )
    }
}

fun File.writeText(errorFactory: InternalDittoErrorFactory<*>, text: String) {
    try {
        this.writeText(text)
    } catch (e: Throwable) {
        throw errorFactory.createError(
            InternalDittoErrorReason.IoErrorReason.IoOperationFailed(
                "Failed to write text to file $path",
                e,
            ),
        )
    }
}

/**
 * Both streams are closed even on failure, the input is read to its end, and an existing file is
 * truncated first.
 */
fun File.writeConsumingStream(stream: InputStream) {
    stream.use { input ->
        FileOutputStream(this).use { outputStream ->
            input.copyTo(outputStream)
        }
    }
}

fun File.inputStream(): FileInputStream =
    FileInputStream(this)

fun File.copyToWithDittoError(
    errorFactory: InternalDittoErrorFactory<*>,
    dest: File,
): File {
    // copyTo runs without overwrite, so an existing dest throws FileAlreadyExistsException; that
    // catch must stay first, as the subclass would otherwise become FailedToCopyAttachment.
    return try {
        this.copyTo(dest)
    } catch (e: FileAlreadyExistsException) {
        throw errorFactory.createError(
            InternalDittoErrorReason.StoreErrorReason.AttachmentCopyTargetAlreadyExists(e),
        )
    } catch (e: IOException) {
        throw errorFactory.createError(
            InternalDittoErrorReason.StoreErrorReason.FailedToCopyAttachment(e),
        )
    }
}

val File.parentFile: File?
    get() = this.parentFile

val File.path: String
    get() = this.path

val File.absolutePath: String
    get() = this.absolutePath

val File.length: Long
    get() = this.length()

fun File.exists(): Boolean = this.exists()

fun File.mkdirs(): Boolean = this.mkdirs()

fun File.delete(): Boolean = this.delete()

fun File.deleteRecursively(): Boolean = this.deleteRecursively()

fun File.createNewFile(): Boolean = this.createNewFile()

val fileSeparator: String
    get() = File.separator

/**
 * The file is made in the default temporary directory; a null suffix gives ".tmp", and a prefix
 * under three characters throws IllegalArgumentException.
 */
fun createTemporaryFile(prefix: String, suffix: String?): File {
    return File.createTempFile(prefix, suffix)
}
