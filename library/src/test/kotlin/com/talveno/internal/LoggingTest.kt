/*
 * Checks that log messages pass the logger's minimum level into both a log file and a custom
 * callback, that the file can be exported once to a new path, and that a log file path that cannot
 * be created is reported as an I/O error. The first test changes shared logger settings
 * (decorator, level, file, callback) and puts the callback and file back in its finally block so
 * later tests do not write into this temporary folder or list.
 */
package com.talveno.internal

import com.talveno.internal.android.DittoAndroidLogDecorator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LoggingTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun logsReachTheCoreLoggerFileCallbackAndExport() {
        val logger = InternalDittoLogger(TestErrorFactory)
        val logFile = folder.root.resolve("logs/ditto.log")
        val received = mutableListOf<Pair<InternalDittoLogLevel, String>>()
        // The file assertions below expect this decorator's layout: level, tag, message, then "
        // Error: " with the throwable, ending with a period.
        InternalDittoLog.logDecorator = DittoAndroidLogDecorator
        logger.isEnabled = true
        logger.minimumLogLevel = InternalDittoLogLevel.INFO
        logger.setLogFile(logFile.path)
        logger.customLoggingCallback = object : InternalDittoCustomLoggingCallback {
            override fun log(level: InternalDittoLogLevel, message: String) {
                received += level to message
            }
        }
        try {
            InternalDittoLog.i("Test", "Sync started")
            // DEBUG is below the INFO minimum, so this line must reach neither the file nor the
            // callback.
            InternalDittoLog.d("Test", "below the minimum")
            InternalDittoLog.e("Test", "Write failed.", IllegalStateException("disk"))

            val text = logFile.readText()
            assertTrue(text, text.contains("INFO Test: Sync started."))
            assertTrue(text, text.contains("ERROR Test: Write failed. Error: java.lang.IllegalStateException: disk."))
            assertFalse(text, text.contains("below the minimum"))
            assertEquals(listOf(InternalDittoLogLevel.INFO, InternalDittoLogLevel.ERROR), received.map { it.first })

            val export = folder.root.resolve("export.log")
            // The blocking export returns the number of bytes written, which must equal the log
            // file's length.
            assertEquals(logFile.length().toULong(), logger.exportToFileBlocking(export.path))
            assertEquals(text, export.readText())
            // A second export to a path that now exists fails, and the cast holds because
            // TestErrorFactory builds every error as a TestError.
            val again = runCatching { runBlocking { logger.exportToFile(export.path) } }.exceptionOrNull() as TestError
            assertTrue(again.reason is com.talveno.internal.error.InternalDittoErrorReason.IoErrorReason.IoAlreadyExists)
        } finally {
            logger.customLoggingCallback = null
            logger.setLogFile(null)
        }
    }

    @Test
    fun anUnwritableLogFileIsAnIoError() {
        val blocker = folder.newFile("plain-file")
        // A path under a plain file cannot be created, so setting it as the log file fails with
        // IoOperationFailed.
        val error = runCatching { InternalDittoLogger(TestErrorFactory).setLogFile(blocker.resolve("ditto.log").path) }
            .exceptionOrNull() as TestError
        assertTrue(error.reason is com.talveno.internal.error.InternalDittoErrorReason.IoErrorReason.IoOperationFailed)
    }
}
