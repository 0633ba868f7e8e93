/*
 * Runs the internal Ditto layer end to end on the Android host, driven by a properties file. It
 * loads the input and starts the app's content providers, then builds a config and creates an
 * instance whose errors come from ExampleErrorFactory. With a Server identity it logs in and
 * starts sync. It then runs each numbered statement in turn, prints its items as JSON with the
 * commit id, and closes the instance.
 */
package com.talveno.example

import androidx.startup.InitializationProvider
import com.talveno.dittoffi.Language
import com.talveno.internal.InternalDitto
import com.talveno.internal.InternalDittoAuthenticationProvider
import com.talveno.internal.InternalDittoConfig
import com.talveno.internal.InternalDittoFactory
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.serialization.toCborOrThrow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Properties

/**
 * The caller's part (the public SDK above this layer), run on the Android host:
 * `mvn -B -q -pl library test -Dtest=Example -Dexample.input=../example/example.properties`
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Errors raised by the library surface as this RuntimeException, whose message is the reason's
     * description.
     */
    class ExampleError(val reason: InternalDittoErrorReason) : RuntimeException(reason.description)

    /**
     * The library uses this factory both to build ExampleError and to map a thrown Throwable back
     * to its reason. Any other kind of throwable gives null from both extension functions.
     */
    object ExampleErrorFactory : InternalDittoErrorFactory<ExampleError> {
        override fun createError(reason: InternalDittoErrorReason) = ExampleError(reason)
        override fun Throwable.internalReasonOrNull() = (this as? ExampleError)?.reason
        override fun Throwable.toBaseErrorOrNull() = this as? ExampleError
    }

    /**
     * Turns parsed JSON into plain Kotlin values: objects become maps, arrays become lists, and
     * strings become their content. Other primitives are tried as boolean, then long, then double,
     * so 3 becomes Long 3 and 2.5 becomes Double 2.5. JSON null matches none of these and gives
     * null.
     */
    private fun plain(json: JsonElement): Any? = when (json) {
        is JsonObject -> json.mapValues { plain(it.value) }
        is JsonArray -> json.map(::plain)
        is JsonPrimitive -> if (json.isString) json.content else json.booleanOrNull ?: json.longOrNull ?: json.doubleOrNull
    }

    @Test
    fun run() {
        val input = Properties().apply {
            // When example.input is not set, the file is read from ../example/example.properties
            // relative to the working directory.
            File(System.getProperty("example.input", "../example/example.properties")).reader().use { load(it) }
        }
        // The host starts the app's content providers; androidx.startup then initializes the library.
        Robolectric.setupContentProvider(InitializationProvider::class.java)

        val platform = object : InternalDitto.PlatformDependencies {
            override val defaultRootDirectory: String = File("target").absolutePath
        }
        val server = input.getProperty("serverUrl")
        // With no serverUrl property, connect falls back to SmallPeersOnly.
        val config = InternalDittoConfig(
            databaseId = input.getProperty("databaseId"),
            connect = server?.let { InternalDittoConfig.Connect.Server(it) } ?: InternalDittoConfig.Connect.SmallPeersOnly(),
            persistenceDirectoryPath = input.getProperty("persistenceDirectory"),
        )
        // The scope uses a SupervisorJob on Dispatchers.IO, so one failing child coroutine does
        // not cancel the others.
        val ditto = InternalDittoFactory.getInstance(Language.Kotlin)
            .create(config, platform, ExampleErrorFactory, CoroutineScope(SupervisorJob() + Dispatchers.IO))
        println("version: ${InternalDitto.VERSION} (${InternalDitto.sdkVersion})")
        println("config: ${ditto.config}")
        println("persistence directory: ${ditto.absolutePersistenceDirectory}")
        // With a Server identity: sign in with the given token, then start sync.
        ditto.auth?.let { auth ->
            println("login: ${runBlocking { auth.login(input.getProperty("token"), InternalDittoAuthenticationProvider.development()) }}")
            // Sync starts only after login has returned, because runBlocking waits for it.
            ditto.sync.start()
            println("sync active: ${ditto.sync.isActive}")
        }
        println("activated: ${ditto.activated}, device: ${ditto.deviceName}")
        // statement.N runs with the JSON arguments in arguments.N; the items come back as JSON.
        for (n in generateSequence(1) { it + 1 }.takeWhile { input.getProperty("statement.$it") != null }) {
            // If arguments.N is absent, arguments stays null. Otherwise the JSON must be an
            // object, or the cast to Map throws ClassCastException.
            val arguments = input.getProperty("arguments.$n")?.let { plain(Json.parseToJsonElement(it)) as Map<*, *> }
            // runBlocking waits for each execute to finish before the next n is tried. The loop
            // stops at the first missing statement.N, so if only statement.1 and statement.3 are
            // given, only statement.1 runs.
            runBlocking {
                ditto.store.execute(input.getProperty("statement.$n"), arguments.toCborOrThrow()) { result ->
                    println("${input.getProperty("statement.$n")}: ${result.items.map { it.jsonString() }} commit ${result.commitId}")
                }
            }
        }
        ditto.close()
    }
}
