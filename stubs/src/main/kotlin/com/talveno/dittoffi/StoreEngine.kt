// Stand-in for the native core's document store: an in-memory store per instance that answers a
// small subset of the query language (SELECT, INSERT, UPDATE, DELETE with field comparisons joined by
// AND, ORDER BY, LIMIT, :parameters), keeps a commit id, re-runs observers after each commit that
// touches their collection and keeps transactions' writes apart until they commit.
package com.talveno.dittoffi

import com.talveno.dittoffi.jvm.dittoffi_query_result
import com.talveno.dittoffi.jvm.dittoffi_query_result_item
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** An error the store reports through the normal error path. */
internal class StoreError(val code: dittoffi_error_code, message: String) : Exception(message)

internal typealias Document = Map<String, Any?>

/** Writes not yet applied to the store: per collection, per id, the new document or null for a deletion. */
internal class Changes {
    val documents = LinkedHashMap<String, LinkedHashMap<Any?, Document?>>()
}

private class Condition(val field: String, val op: String, val value: Any?)

private class Statement(
    val kind: String,
    val collection: String,
    val where: List<Condition> = emptyList(),
    val documents: List<Any?> = emptyList(),
    val updateOnConflict: Boolean = false,
    val sets: List<Pair<String, Any?>> = emptyList(),
    val orderBy: String? = null,
    val descending: Boolean = false,
    val limit: Int? = null,
)

internal class DocumentStore {
    private val collections = LinkedHashMap<String, LinkedHashMap<Any?, Document>>()
    @Volatile var commitId = 0uL
        private set
    val observers = CopyOnWriteArrayList<StoreObserverState>()
    val transactions = CopyOnWriteArrayList<TransactionState>()

    /** Runs one statement; writes go to [changes], which a caller outside a transaction commits at once. */
    fun execute(query: String, arguments: Map<*, *>, changes: Changes, readOnly: Boolean = false): Pair<List<Document>, List<Any?>> =
        synchronized(this) {
            val statement = parse(query, arguments)
            if (statement.kind != "SELECT" && readOnly) {
                throw StoreError(dittoffi_error_code.StoreTransactionReadOnly, "a read-only transaction can't ${statement.kind.lowercase()}")
            }
            val current = view(statement.collection, changes)
            val matching = current.filter { (_, doc) -> statement.where.all { it.matches(doc) } }
            when (statement.kind) {
                "SELECT" -> {
                    var docs = matching.map { it.second }
                    statement.orderBy?.let { field ->
                        docs = docs.sortedWith { a, b -> compareValues(a.path(field), b.path(field)) }
                        if (statement.descending) docs = docs.reversed()
                    }
                    statement.limit?.let { docs = docs.take(it) }
                    docs to emptyList()
                }
                "INSERT" -> {
                    val ids = statement.documents.map { value ->
                        val doc = value as? Map<*, *> ?: throw StoreError(dittoffi_error_code.DqlInvalidQueryArgs, "a document must be a map")
                        val id = doc["_id"] ?: UUID.randomUUID().toString().replace("-", "")
                        val existing = current.firstOrNull { it.first == id }?.second
                        if (existing != null && !statement.updateOnConflict) {
                            throw StoreError(dittoffi_error_code.StoreQuery, "a document with id $id already exists in ${statement.collection}")
                        }
                        val stored = (existing ?: emptyMap()) + doc.entries.associate { it.key.toString() to it.value } + ("_id" to id)
                        changes.documents.getOrPut(statement.collection) { LinkedHashMap() }[id] = stored
                        id
                    }
                    emptyList<Document>() to ids
                }
                "UPDATE" -> {
                    matching.forEach { (id, doc) ->
                        changes.documents.getOrPut(statement.collection) { LinkedHashMap() }[id] = doc + statement.sets
                    }
                    emptyList<Document>() to matching.map { it.first }
                }
                else -> {
                    matching.forEach { (id, _) -> changes.documents.getOrPut(statement.collection) { LinkedHashMap() }[id] = null }
                    emptyList<Document>() to matching.map { it.first }
                }
            }
        }

    /** Applies [changes]; returns the new commit id, or null when nothing was written. */
    fun commit(changes: Changes): ULong? {
        val touched = synchronized(this) {
            if (changes.documents.isEmpty()) return null
            for ((collection, docs) in changes.documents) {
                val stored = collections.getOrPut(collection) { LinkedHashMap() }
                docs.forEach { (id, doc) -> if (doc == null) stored.remove(id) else stored[id] = doc }
            }
            commitId += 1u
            changes.documents.keys.toSet()
        }
        observers.filter { it.collection in touched }.forEach { it.changed() }
        return commitId
    }

    private fun view(collection: String, changes: Changes): List<Pair<Any?, Document>> {
        val docs = LinkedHashMap<Any?, Document?>(collections[collection] ?: emptyMap())
        changes.documents[collection]?.forEach { (id, doc) -> docs[id] = doc }
        return docs.mapNotNull { (id, doc) -> doc?.let { id to it } }
    }

    fun collectionOf(query: String, arguments: Map<*, *>): String {
        val statement = parse(query, arguments)
        if (statement.kind != "SELECT") throw StoreError(dittoffi_error_code.DqlUnsupported, "only SELECT can be observed")
        return statement.collection
    }
}

private fun Document.path(field: String): Any? =
    field.split('.').fold<String, Any?>(this) { value, key -> (value as? Map<*, *>)?.get(key) }

@Suppress("UNCHECKED_CAST")
private fun compareValues(a: Any?, b: Any?): Int = when {
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    a is Comparable<*> && b != null && a::class == b::class -> (a as Comparable<Any>).compareTo(b)
    a == null && b == null -> 0
    a == null -> -1
    b == null -> 1
    else -> a.toString().compareTo(b.toString())
}

private fun Condition.matches(doc: Document): Boolean {
    val actual = doc.path(field)
    val equal = if (actual is Number && value is Number) actual.toDouble() == value.toDouble() else actual == value
    return when (op) {
        "=" -> equal
        "!=" -> !equal
        else -> {
            if (actual == null || value == null) return false
            val c = compareValues(actual, value)
            when (op) { "<" -> c < 0; "<=" -> c <= 0; ">" -> c > 0; else -> c >= 0 }
        }
    }
}

private val tokenPattern = Regex("""\s*(:[A-Za-z_]\w*|'[^']*'|"[^"]*"|-?\d+(?:\.\d+)?|[A-Za-z_][\w.]*|!=|<=|>=|[=<>(),*])""")

private fun parse(query: String, arguments: Map<*, *>): Statement {
    val tokens = mutableListOf<String>()
    var at = 0
    val text = query.trim().removeSuffix(";")
    while (at < text.length) {
        val match = tokenPattern.matchAt(text, at)
            ?: if (text.substring(at).isBlank()) break else throw StoreError(dittoffi_error_code.DqlQueryCompilation, "can't read the query at: ${text.substring(at)}")
        tokens += match.groupValues[1]
        at = match.range.last + 1
    }
    var i = 0
    fun peek(): String? = tokens.getOrNull(i)
    fun next(): String = tokens.getOrNull(i++) ?: throw StoreError(dittoffi_error_code.DqlQueryCompilation, "the query ends too early: $query")
    fun accept(word: String): Boolean = (peek()?.equals(word, ignoreCase = true) == true).also { if (it) i++ }
    fun expect(word: String) {
        if (!accept(word)) throw StoreError(dittoffi_error_code.DqlQueryCompilation, "expected $word in: $query")
    }
    fun value(): Any? {
        val token = next()
        return when {
            token.startsWith(":") -> {
                val name = token.substring(1)
                if (!arguments.containsKey(name)) throw StoreError(dittoffi_error_code.DqlInvalidQueryArgs, "no argument named $name")
                arguments[name]
            }
            token.startsWith("'") || token.startsWith("\"") -> token.substring(1, token.length - 1)
            token.equals("true", true) -> true
            token.equals("false", true) -> false
            token.equals("null", true) -> null
            token.contains('.') && token[0].isDigit() || token.startsWith("-") && token.contains('.') -> token.toDouble()
            token[0].isDigit() || token.startsWith("-") -> token.toLong()
            else -> throw StoreError(dittoffi_error_code.DqlQueryCompilation, "expected a value, found $token")
        }
    }
    fun where(): List<Condition> {
        if (!accept("WHERE")) return emptyList()
        val conditions = mutableListOf<Condition>()
        do {
            val field = next()
            val op = next()
            if (op !in setOf("=", "!=", "<", "<=", ">", ">=")) throw StoreError(dittoffi_error_code.DqlUnsupported, "unsupported operator $op")
            conditions += Condition(field, op, value())
        } while (accept("AND"))
        return conditions
    }
    val statement = when (next().uppercase()) {
        "SELECT" -> {
            expect("*"); expect("FROM")
            val collection = next()
            val where = where()
            var orderBy: String? = null
            var descending = false
            if (accept("ORDER")) {
                expect("BY"); orderBy = next()
                descending = accept("DESC")
                if (!descending) accept("ASC")
            }
            val limit = if (accept("LIMIT")) (value() as? Number)?.toInt() else null
            Statement("SELECT", collection, where, orderBy = orderBy, descending = descending, limit = limit)
        }
        "INSERT" -> {
            expect("INTO")
            val collection = next()
            expect("DOCUMENTS")
            val documents = mutableListOf<Any?>()
            do {
                expect("("); documents += value(); expect(")")
            } while (accept(","))
            val update = accept("ON") && run { expect("ID"); expect("CONFLICT"); expect("DO"); expect("UPDATE"); true }
            Statement("INSERT", collection, documents = documents, updateOnConflict = update)
        }
        "UPDATE" -> {
            val collection = next()
            expect("SET")
            val sets = mutableListOf<Pair<String, Any?>>()
            do {
                val field = next(); expect("="); sets += field to value()
            } while (accept(","))
            Statement("UPDATE", collection, where(), sets = sets)
        }
        "DELETE" -> {
            expect("FROM")
            val collection = next()
            Statement("DELETE", collection, where())
        }
        else -> throw StoreError(dittoffi_error_code.DqlUnsupported, "statement not supported by the core stand-in: $query")
    }
    // Queries outside the subset end here as DqlUnsupported, for example OR between conditions or
    // any trailing clause the parser does not read, and a projection other than * already fails in
    // expect as DqlQueryCompilation, although the native core's query language accepts both.
    if (i < tokens.size) throw StoreError(dittoffi_error_code.DqlUnsupported, "not supported by the core stand-in: ${tokens.drop(i).joinToString(" ")}")
    return statement
}

/** Runs a statement outside a transaction and commits its writes. */
internal fun DocumentStore.run(query: String, argumentsCbor: ByteArray?): dittoffi_query_result {
    val arguments = argumentsCbor?.takeIf { it.isNotEmpty() }?.let(::decodeArguments) ?: emptyMap<String, Any?>()
    val changes = Changes()
    val (docs, ids) = execute(query, arguments, changes)
    val commit = commit(changes)
    return queryResult(docs, ids, commit)
}

internal fun decodeArguments(cbor: ByteArray): Map<*, *> =
    try {
        CoreCbor.decode(cbor) as? Map<*, *> ?: throw StoreError(dittoffi_error_code.DqlInvalidQueryArgs, "query arguments must be a map")
    } catch (e: IllegalArgumentException) {
        throw StoreError(dittoffi_error_code.ValidationInvalidCbor, "query arguments are not valid CBOR: ${e.message}")
    }

internal fun queryResult(docs: List<Document>, ids: List<Any?>, commitId: ULong?) =
    dittoffi_query_result(docs.map { dittoffi_query_result_item(it) }, ids.map { CoreCbor.encode(it) }, commitId)

// JSON form of documents, handed on to kotlinx.serialization.json.

internal fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
    is List<*> -> JsonArray(value.map(::toJson))
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is ByteArray -> JsonPrimitive(Base64.getEncoder().encodeToString(value))
    else -> JsonPrimitive(value.toString())
}

internal fun fromJson(element: JsonElement): Any? = when (element) {
    is JsonNull -> null
    is JsonObject -> element.mapValues { fromJson(it.value) }
    is JsonArray -> element.map(::fromJson)
    is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
}

internal fun parseJson(text: String): JsonElement = Json.parseToJsonElement(text)
