/*
 * Exercises the store of a freshly opened instance: statements with named CBOR arguments,
 * observers and their diffs, collect and its handler errors, transactions, the differ,
 * attachments, the StoreErrorReason and ValidationErrorReason values for bad input, and JSON/CBOR
 * conversion of result items. Each test opens its own instance through HostTest's open(), so data
 * never carries over between tests. Statements name their arguments as ":name", and args turns
 * name/value pairs into the CBOR dictionary that supplies them. Errors come back as TestError,
 * whose reason is what the assertions compare.
 */
package com.talveno.internal

import com.talveno.internal.error.InternalDittoErrorReason.StoreErrorReason
import com.talveno.internal.error.InternalDittoErrorReason.ValidationErrorReason
import com.talveno.internal.serialization.InternalDittoCborSerializable
import com.talveno.internal.serialization.decodeSerializableFromCBOR
import com.talveno.internal.serialization.toCbor
import com.talveno.internal.serialization.toCborOrThrow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StoreTest : HostTest() {
    /**
     * With no pairs this yields an empty dictionary, which reasonOf uses as its default arguments.
     */
    private fun args(vararg pairs: Pair<String, Any?>) = mapOf(*pairs).toCborOrThrow()

    @Test
    fun insertThenSelectWithArguments() = runBlocking {
        val store = open().store
        // executeRaw returns the result to the caller, while execute either discards it or hands
        // it to a trailing handler.
        val inserted = store.executeRaw("INSERT INTO cars DOCUMENTS (:doc)", args("doc" to mapOf("_id" to "a", "make" to "Ford", "year" to 1990)))
        // Mutated ids are reported as CBOR values, so the string "a" comes back as a Utf8String.
        assertEquals(setOf(InternalDittoCborSerializable.Utf8String("a")), inserted.mutatedDocumentIds())
        // Writes carry a commit id; the SELECT below has none.
        val firstCommit = inserted.commitId!!
        store.execute("INSERT INTO cars DOCUMENTS (:doc)", args("doc" to mapOf("_id" to "b", "make" to "Volvo", "year" to 2005)))

        // With year = 2000 only "b" (2005) matches; "a" (1990) is filtered out, hence one item.
        store.execute("SELECT * FROM cars WHERE year > :year", args("year" to 2000)) { result ->
            assertEquals(null, result.commitId)
            assertEquals(1, result.items.size)
            assertEquals("Volvo", result.items[0].value["make"].getString(TestErrorFactory))
            assertEquals("""{"_id":"b","make":"Volvo","year":2005}""", result.items[0].jsonString())
        }
        val update = store.executeRaw("UPDATE cars SET make = :make WHERE _id = 'a'", args("make" to "Fiat"))
        // Commit ids grow with each write, so the update's id exceeds the first insert's.
        assertTrue(update.commitId!! > firstCommit)

        // Int.MIN_VALUE checks that the most negative 32-bit value survives storage and reads back
        // as the same Long.
        store.execute("INSERT INTO cars DOCUMENTS (:doc)", args("doc" to mapOf("_id" to "c", "year" to Int.MIN_VALUE)))
        store.execute("SELECT * FROM cars WHERE _id = 'c'") { result ->
            assertEquals(Int.MIN_VALUE.toLong(), result.items[0].value["year"].getLong(TestErrorFactory))
        }
    }

    @Test
    fun observerSeesLaterInsertWithItsDiffUntilCancelled() = runBlocking {
        val store = open().store
        val events = LinkedBlockingQueue<Pair<List<String>, InternalDittoDiff>>()
        // Each event records the ordered ids of the whole result together with the diff against
        // the previous result.
        val observer = store.registerObserverWithDiff("SELECT * FROM cars ORDER BY _id", eventHandler = { result, diff ->
            events += result.items.map { it.value["_id"].getString(TestErrorFactory) } to diff
        })
        // An event arrives on registration, before any write: an empty result with an empty diff.
        assertEquals(listOf<String>() to InternalDittoDiff(), events.poll(5, TimeUnit.SECONDS))
        store.execute("INSERT INTO cars DOCUMENTS (:doc)", args("doc" to mapOf("_id" to "a")))
        // Diff indexes point into the new result list, so "a" is insertion 0.
        assertEquals(listOf("a") to InternalDittoDiff(insertions = setOf(0)), events.poll(5, TimeUnit.SECONDS))
        // A registered observer is listed by the store until it is closed.
        assertEquals(setOf(observer), store.observers)

        observer.close()
        store.execute("INSERT INTO cars DOCUMENTS (:doc)", args("doc" to mapOf("_id" to "b")))
        // After close no further event may arrive, even though the insert would match.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS))
        assertTrue(store.observers.isEmpty())
    }

    @Test
    fun collectEndsWithItsHandlersErrorAlone() = runBlocking {
        val store = open().store
        val uncaught = LinkedBlockingQueue<Throwable>()
        val hostHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Any error that escapes to a thread instead of to the collect's caller lands in this
        // queue; the host's handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught += error }
        try {
            val collects = listOf<suspend () -> Unit>(
                { store.collect("SELECT * FROM cars") { throw IllegalStateException("boom") } },
                { store.collectWithDiff("SELECT * FROM cars") { _, _ -> throw IllegalStateException("boom") } },
            )
            for (collect in collects) {
                // Each collect must rethrow its handler's own exception to the caller.
                assertEquals("boom", runCatching { collect() }.exceptionOrNull()?.message)
            }
            // The observer closes after the error; its close must not resume the ended collect again.
            assertNull(uncaught.poll(300, TimeUnit.MILLISECONDS))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(hostHandler)
        }
    }

    @Test
    fun transactionsCommitRollBackAndRefuseWritesWhenReadOnly() = runBlocking {
        val store = open().store
        val committed = store.transaction(hint = "add") { tx ->
            assertEquals(listOf("add"), store.transactions.map { it.hint })
            tx.execute("INSERT INTO cars DOCUMENTS (:doc)", args("doc" to mapOf("_id" to "a")))
            // The SELECT sees the insert made inside the same transaction, so the Commit carries
            // 1, and use closes the result after counting.
            InternalDittoTransaction.Result.Commit(tx.executeRaw("SELECT * FROM cars").use { it.items.size })
        }
        assertEquals(InternalDittoTransaction.Result.Commit(1), committed)
        // Rolling back discards the DELETE.
        store.transaction<Unit> { tx ->
            tx.execute("DELETE FROM cars")
            InternalDittoTransaction.Result.Rollback
        }
        val error = assertThrows(TestError::class.java) {
            // A read-only transaction refuses the DELETE, and the refusal escapes transaction() as
            // a TestError.
            runBlocking { store.transaction<Unit>(isReadOnly = true) { tx -> tx.execute("DELETE FROM cars"); InternalDittoTransaction.Result.Rollback } }
        }
        assertTrue(error.reason is StoreErrorReason.TransactionReadOnly)
        // Neither the rollback nor the refused write removed "a", and no transaction stays listed
        // afterwards.
        assertEquals(1, store.executeRaw("SELECT * FROM cars").items.size)
        assertTrue(store.transactions.isEmpty())
    }

    @Test
    fun differComparesResultListsById() = runBlocking {
        val ditto = open()
        val store = ditto.store
        store.execute("INSERT INTO cars DOCUMENTS (:a), (:b), (:c)", args("a" to mapOf("_id" to "a"), "b" to mapOf("_id" to "b"), "c" to mapOf("_id" to "c")))
        val differ = ditto.createDiffer()
        // The first diff only records the baseline list [a, b, c].
        differ.diff(store.executeRaw("SELECT * FROM cars ORDER BY _id").items)
        store.execute("DELETE FROM cars WHERE _id = 'a'")
        store.execute("UPDATE cars SET n = 1 WHERE _id = 'b'")
        store.execute("INSERT INTO cars DOCUMENTS (:d)", args("d" to mapOf("_id" to "0")))
        val diff = differ.diff(store.executeRaw("SELECT * FROM cars ORDER BY _id").items)
        // The new list ordered by _id is [0, b, c], since "0" sorts before "b": "a" was deletion 0
        // in the old list, "0" is insertion 0 in the new one, and the changed "b" sits at index 1.
        assertEquals(InternalDittoDiff(insertions = setOf(0), deletions = setOf(0), updates = setOf(1)), diff)
    }

    @Test
    fun attachmentIsCreatedFromAFileAndFetchedBack() = runBlocking {
        val store = open().store
        val file = folder.newFile("photo.bin").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // The attachment is created from the file's path, with CBOR metadata.
        val attachment = store.newAttachment(file.path, mapOf("kind" to "photo").toCbor())
        val progress = LinkedBlockingQueue<Pair<ULong, ULong>>()
        // The fetch token is a plain map holding the attachment's id, length and metadata.
        val token = mapOf("id" to attachment.id, "len" to attachment.len.toInt(), "metadata" to mapOf("kind" to "photo"))
        // The completion handler's return value becomes the result of fetchAttachment.
        val fetched = store.fetchAttachment(token, { downloaded, total -> progress += downloaded to total }) { result ->
            (result as InternalDittoAttachmentFetchResult.Completed).attachment.data
        }
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), fetched)
        // Progress is delivered on its own coroutine, so it may land after the completion.
        val reports = mutableListOf<Pair<ULong, ULong>>()
        // Reports are read until one has downloaded equal to total; if none arrives in 5 s, the !!
        // fails the test.
        do reports += progress.poll(5, TimeUnit.SECONDS)!! while (reports.last().let { it.first < it.second })
        assertTrue(reports.all { (downloaded, total) -> downloaded <= total })
        assertEquals(4uL to 4uL, reports.last())
        // A completion handler that throws must still end the fetch, with its exception reaching
        // the caller; the timeout keeps a hang from blocking the test.
        val failedDone = withTimeout(5000) {
            runCatching { store.fetchAttachment(token, { _, _ -> }) { throw IllegalStateException("unreadable") } }
        }
        assertEquals("unreadable", failedDone.exceptionOrNull()?.message)

        // Only the id is replaced, so length and metadata stay valid and the failure comes from
        // the lookup.
        val unknown = token + ("id" to base64Encode(UByteArray(32)))
        val error = assertThrows(TestError::class.java) { runBlocking { store.fetchAttachment(unknown, { _, _ -> }) { } } }
        assertTrue(error.reason is StoreErrorReason.AttachmentNotFound)
    }

    @Test
    fun badStatementsAndArgumentsComeBackAsTheProjectsStoreErrors() = runBlocking {
        val store = open().store
        // Runs a statement that must fail and returns the reason of its TestError.
        fun reasonOf(query: String, arguments: InternalDittoCborSerializable.Dictionary = args()) =
            assertThrows(TestError::class.java) { runBlocking { store.execute(query, arguments) } }.reason
        // An unsupported statement, a syntax error and a missing ":year" argument each map to
        // their own reason.
        assertTrue(reasonOf("DROP TABLE cars") is StoreErrorReason.QueryNotSupported)
        assertTrue(reasonOf("SELECT * FROM") is StoreErrorReason.QueryInvalid)
        assertEquals(StoreErrorReason.QueryArgumentsInvalid, reasonOf("SELECT * FROM cars WHERE year > :year"))
        store.execute("INSERT INTO cars DOCUMENTS (:doc)", args("doc" to mapOf("_id" to "a")))
        // Inserting a second document with an existing _id fails as a QueryError.
        assertTrue(reasonOf("INSERT INTO cars DOCUMENTS (:doc)", args("doc" to mapOf("_id" to "a"))) is StoreErrorReason.QueryError)
        // A non-SELECT is refused when the observer is registered, not on a later event.
        val observing = assertThrows(TestError::class.java) { store.registerObserver("DELETE FROM cars", eventHandler = {}) }
        assertTrue(observing.reason is StoreErrorReason.QueryNotSupported)
    }

    @Test
    fun queryResultItemsConvertBetweenJsonAndCbor() {
        val item = InternalDittoQueryResultItem.fromJson(TestErrorFactory, """{"_id":"a","n":[1,2.5,true,null]}""")
        // Whole JSON numbers become integers and 2.5 stays a float, matching the CBOR built from
        // the Kotlin map.
        assertEquals(mapOf("_id" to "a", "n" to listOf(1, 2.5, true, null)).toCborOrThrow(), item.value)
        // Encoding the item to CBOR bytes and decoding them yields the same value.
        assertEquals(item.value, decodeSerializableFromCBOR(item.cborData()))
        assertEquals("""{"_id":"a","n":[1,2.5,true,null]}""", item.jsonString())
        // Malformed JSON is InvalidJson, while valid JSON that is not an object is NotAMap.
        val notJson = assertThrows(TestError::class.java) { InternalDittoQueryResultItem.fromJson(TestErrorFactory, "{") }
        assertTrue(notJson.reason is ValidationErrorReason.InvalidJson)
        val notAMap = assertThrows(TestError::class.java) { InternalDittoQueryResultItem.fromJson(TestErrorFactory, "[1]") }
        assertEquals(ValidationErrorReason.NotAMap, notAMap.reason)
    }
}
