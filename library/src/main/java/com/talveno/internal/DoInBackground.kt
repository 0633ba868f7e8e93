package com.talveno.internal

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DoInBackground(val jobToBeDone: () -> Unit) : CoroutineScope {
    /**
     * Default is a shared CPU-bound pool, so blocking work here holds one of its threads.
     */
    private var dispatcher: CoroutineDispatcher = Dispatchers.Default
    private var job: Job = Job()

    /**
     * Work starts on construction, and there is no separate start call.
     */
    init {
        // Immediately execute the closure in a background coroutine
        // we launch from the overriden coroutine scope
        launch {
            doInBackground()
        }
    }

    // This just assembles the pieces so that consumers
    // of CoroutineScope know how to launch a coroutine
    override val coroutineContext: CoroutineContext
        get() = dispatcher + job

    // withContext ensures this coroutine is really being run in another thread
    private suspend fun doInBackground() = withContext(dispatcher) {
        jobToBeDone()
    }

    /**
     * Cancellation is cooperative, so a jobToBeDone already running with no suspension points
     * still runs to the end.
     */
    internal fun cancel() {
        job.cancel()
    }
}
