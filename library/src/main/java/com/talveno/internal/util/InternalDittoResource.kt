/*
 * Models resources as a tree of one Root and nested Nodes, where each resource gates work through
 * its own permit tracker and closes its subtree bottom-up. A child is built by
 * internal__tryCreateChild, which hands the factory a one-use Initializer that the Node
 * constructor consumes before the child is registered with addChild. Closing stops the whole
 * subtree, waits until the deadline for in-flight work, and then runs privateClose. That method
 * detaches the resource, closes every child, runs doClose and merges all failures into one thrown
 * exception. Native access goes through requireDittoHandle or tryWithDittoHandle, which hold a
 * permit and the handle only while the closure runs.
 */
package com.talveno.internal.util

import com.talveno.dittoffi.jvm.CDitto
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.createFatalError
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlin.time.TimeSource.Monotonic.ValueTimeMark
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.plus

/**
 * The internal Ditto resource tree.
 *
 * This tree represents the parent-child relationship of resources.
 */
sealed class InternalDittoResource<BaseError : Throwable> : AutoCloseable {

    /**
     * A Root returns itself, and a Node copies its parent's root, so every resource in one tree
     * reports the same root.
     */
    abstract val root: Root<BaseError>
    abstract val errorFactory: InternalDittoErrorFactory<BaseError>
    abstract val coroutineScope: CoroutineScope

    /**
     * A Node takes this from its parent, so all resources of a tree share the Root subclass's
     * tracker.
     */
    protected abstract val dittoHandle: CPointerTracking<BaseError, CDitto>
    /**
     * Set only while privateClose runs on the current thread. Because each resource has its own
     * ThreadLocal, only re-entry into the same resource's close on the same thread is detected.
     */
    private val closeThreadLocal = ThreadLocal<Boolean>()

    /**
     * Each permit acquired through runIfActive, runIfNotStopped, requireActive or
     * requireNotStopped is released in a finally block.
     */
    internal val activityPermitTracking = InternalDittoResourcePermitTracking()

    /**
     * This resource's children. The [Node.parent] of each child is this resource.
     */
    @Volatile
    private var childList: List<Node<BaseError>> = listOf()

    /**
     * Collection of any children pending removal. This is done in order to track children during [privateClose].
     */
    private var childrenPendingRemoval: Collection<Node<BaseError>> = listOf()

    /**
     * Guards the writes to childList in addChild, removeChild and privateClose. Readers skip the
     * lock because the list is always replaced by a new read-only list and never mutated.
     */
    private val syncLock = MutexLock()

    protected val children: List<Node<BaseError>> get() = childList
    internal val childResources: Collection<Node<BaseError>> get() = childList

    // region Lifecycle Hooks

    protected open fun onChildAdded(child: Node<BaseError>) {}
    /**
     * Called with syncLock held from removeChild, but without the lock from privateClose.
     */
    protected open fun onChildrenRemoved(removedChildren: Set<Node<BaseError>>) { }

    // endregion

    // region Child Management

    private fun addChild(resource: Node<BaseError>) {
        // Runs only when JVM assertions are enabled. It checks that the child was built from this
        // resource's initializer.
        assert(resource.parent === this) {
            "Resource $resource does not belong to $this. Its parent is ${resource.parent}!"
        }
        synchronized(syncLock) {
            // += creates a new list, so a reader iterating the old snapshot is not disturbed.
            childList += resource
            onChildAdded(resource)
        }
    }

    private fun removeChild(resource: Node<BaseError>) {
        assert(resource.parent === this) {
            "Resource $resource does not belong to $this. Its parent is ${resource.parent}!"
        }
        synchronized(syncLock) {
            // Compares by identity. If the child is absent, the list is unchanged but the hook
            // still fires.
            childList = childList.filter { it !== resource }
            onChildrenRemoved(setOf(resource))
        }
    }

    // endregion

    // MARK: - AutoCloseable

    final override fun close() = tryClose(Duration.INFINITE)

    /**
     * One deadline serves both the waiting loop and the close itself. For example, a 5-second
     * duration means everything must finish within 5 seconds of startTimeMark; close() passes an
     * infinite duration.
     */
    internal fun tryClose(duration: Duration) {
        val startTimeMark = TimeSource.Monotonic.markNow()
        val timeout = startTimeMark + duration

        // The whole subtree is stopped before any waiting, so the loop below waits on a fully
        // stopped tree.
        stopRecursively()

        // Repeats full passes until one pass reports that no resource in the subtree had to wait.
        do {
            // Await all children recursively for closing (but with a time limit) to close the tree from the bottom-up.
            val hasWaited = awaitStoppedRecursively(timeout)
        } while (hasWaited)

        try {
            // closeByParent = false makes a Node detach itself from its parent before closing.
            privateClose(closeByParent = false, timeout = timeout)
        } catch (e: InternalResourceException) {
            // Only InternalResourceException is wrapped into a fatal error; other throwables
            // propagate unchanged.
            throw errorFactory.createFatalError(
                "Closing of resource $this failed due to an internal exception",
                e,
            )
        }
    }

    // region Debugging
    /**
     * Recursively builds a string describing this object and its children as a tree
     */
    internal fun debugTree(verbose: Boolean = false): String = buildString {
        // Starts with no ancestor flags, so the starting resource is printed without a connector.
        debugTreeRecurse(this, verbose, this@InternalDittoResource, emptyList())
    }.trim()

    internal fun printDebugTree(verbose: Boolean = false) {
        println(debugTree(verbose))
    }
    // endregion

    /**
     * Called while closing this resource, after its children have been closed.
     */
    protected open fun doClose() {
        // nop
    }

    private fun stopRecursively() {
        activityPermitTracking.stop()
        children.forEach { (it as InternalDittoResource<BaseError>).stopRecursively() }
    }

    /**
     * Uses non-short-circuit `or`, so every child is awaited even after one returns true. For
     * example, with children a and b, a returning true still lets b be awaited. This resource's
     * own tracker is awaited last.
     */
    private fun awaitStoppedRecursively(timeout: ValueTimeMark): Boolean = childList
        .fold(false) { it, child -> it or (child as InternalDittoResource<BaseError>).awaitStoppedRecursively(timeout) }
        .or(activityPermitTracking.awaitStopped(timeout))

    private fun privateClose(closeByParent: Boolean, timeout: ValueTimeMark) {
        // Guards against this resource's close being re-entered on the same thread.
        if (closeThreadLocal.get() == true) {
            throw InternalResourceRecursiveCloseException()
        }
        closeThreadLocal.set(true)
        try {
            // Only the resource where closing started detaches itself. Children are removed in
            // bulk by the swap below.
            if (!closeByParent && this is Node<BaseError>) {
                parent.removeChild(this)
            }
            activityPermitTracking.close(timeout) {
                var currentObjectException: Throwable? = null
                // The swap and the move to childrenPendingRemoval happen atomically, so the
                // children stay visible to debugTree while they are being closed.
                val childrenToClose = synchronized(syncLock) {
                    childList.also {
                        childList = emptyList()
                        childrenPendingRemoval = it
                    }
                }

                // Notify once about all removed children.
                if (childrenToClose.isNotEmpty()) {
                    // Sends one notification with the full set, unlike removeChild, which notifies
                    // with a single-element set.
                    onChildrenRemoved(childrenToClose.toSet())
                }

                // Close all children; collect any exceptions that may occur
                val childrenCloseExceptions = childrenToClose.mapNotNull {
                    try {
                        (it as InternalDittoResource<BaseError>).privateClose(closeByParent = true, timeout = timeout)
                        null
                    } catch (exception: Throwable) {
                        exception
                    }
                }

                // Cleared after all children are closed and before this resource's own doClose
                // runs.
                childrenPendingRemoval = listOf()

                // Close the current object
                try {
                    doClose()
                } catch (exception: Throwable) {
                    // The error factory unwraps the cause of an InternalResourceException.
                    currentObjectException = errorFactory.tryUnwrapInternalResourceExceptionCause(exception)
                }

                // An InternalResourceException from this resource takes precedence over the
                // children's exceptions and is thrown with all of them attached as suppressed.
                val internalResourceException = currentObjectException as? InternalResourceException

                // If closing this resource raised an InternalResourceException, throw it with the children's
                // exceptions suppressed
                if (internalResourceException != null) {
                    childrenCloseExceptions.forEach { internalResourceException.addSuppressed(it) }
                    throw internalResourceException
                }

                if (childrenCloseExceptions.isNotEmpty()) {
                    // For example, if the children threw [IllegalStateException X,
                    // InternalResourceException Y], Y is thrown, and X plus this resource's own
                    // exception are added as suppressed.
                    val exception = childrenCloseExceptions.firstOrNull {
                        // Prefer the first InternalResourceException among the children's exceptions.
                        it is InternalResourceException
                    } ?: errorFactory.createFatalError(
                        "Resource closed with an exception, possibly failed to close!",
                        childrenCloseExceptions.firstOrNull(),
                    )

                    currentObjectException?.let { exception.addSuppressed(it) }
                    for (closeException in childrenCloseExceptions) {
                        // Only add unique exceptions: skip the chosen exception itself and its cause.
                        if (closeException != exception && closeException != exception.cause) {
                            exception.addSuppressed(closeException)
                        }
                    }
                    throw exception
                }

                // Otherwise, rethrow this resource's own close exception, if any.
                currentObjectException?.let { throw it }
            }
        } finally {
            // Removing the entry lets a later close on this thread pass the guard again.
            closeThreadLocal.remove()
        }
    }

    // region Child Initialization
    /**
     * Passed to a child's constructor to link it to its parent. Each initializer may be consumed only once.
     */
    sealed interface Initializer<Parent : InternalDittoResource<*>> {
        /**
         * The parent of this initializer.
         */
        val parent: Parent

        /**
         * Marks this initializer as used; throws if it was already consumed.
         */
        fun consume()
    }

    /**
     * An inner class, so the parent it reports is always the enclosing resource that created it.
     */
    private inner class InitializerInstance : Initializer<InternalDittoResource<BaseError>> {
        private var isConsumed = false

        override val parent: InternalDittoResource<BaseError>
            get() = this@InternalDittoResource

        override fun consume() {
            // require throws IllegalArgumentException when the initializer is reused.
            require(!isConsumed) {
                "Initializer $this was already used to create a different child. Do not reuse initializers! Parent: $parent"
            }
            this.isConsumed = true
        }
    }
    // endregion

    abstract class Root<BaseError : Throwable>(
        errorFactory: InternalDittoErrorFactory<BaseError>,
        coroutineScope: CoroutineScope,
    ) : InternalDittoResource<BaseError>() {
        final override val root: Root<BaseError> get() = this
        final override val errorFactory: InternalDittoErrorFactory<BaseError> = errorFactory
        final override val coroutineScope: CoroutineScope =
            // Use a supervisor job so that a failing child coroutine does not cancel the others.
            coroutineScope + CoroutineName("[Root] ${this::class.simpleName}") + SupervisorJob()
    }

    abstract class Node<BaseError : Throwable>(
        initializer: Initializer<out InternalDittoResource<BaseError>>
    ) : InternalDittoResource<BaseError>() {
        /**
         * The parent is fixed at construction and never changes.
         */
        val parent: InternalDittoResource<BaseError> = initializer.parent
        final override val root: Root<BaseError> = parent.root

        final override val errorFactory = parent.errorFactory
        /**
         * Adds only a name, so a Node runs under its parent's job and, through it, the Root's
         * SupervisorJob.
         */
        final override val coroutineScope =
            parent.coroutineScope + CoroutineName("[Node] ${this::class.simpleName}")
        public final override val dittoHandle: CPointerTracking<BaseError, CDitto> = initializer.parent.dittoHandle

        init {
            // Runs after the properties above are initialised. On a reused initializer, the
            // constructor throws, so internal__tryCreateChild never adds the child.
            initializer.consume()
        }

        abstract class WithCPointer<BaseError : Throwable, Pointed : CPointed>(
            initializer: Initializer<out InternalDittoResource<BaseError>>,
            pointedClassName: String,
            pointer: CPointer<Pointed>,
        ) : Node<BaseError>(initializer) {
            /**
             * Holds the native pointer and calls the subclass's free when the holder releases it.
             */
            val handle = CPointerHolder(
                errorFactory,
                pointedClassName,
                pointer,
                { free(it) }
            )

            /**
             * Obtains the handle, runs [perform] with it and releases the handle afterwards.
             */
            protected inline fun <T> withHandle(
                methodName: String = methodNameLookup,
                perform: (CPointer<Pointed>) -> T
            ) = handle
                .obtainHandle(methodName)
                .let { pointer ->
                    try {
                        // The handle is released in finally even when perform throws.
                        perform(pointer)
                    } finally {
                        handle.releaseHandle(pointer)
                    }
                }

            /**
             * Like [withHandle], but runs [perform] only if the handle can be obtained; returns null otherwise.
             */
            protected inline fun <T> tryWithHandle(
                perform: (CPointer<Pointed>) -> T
            ) = handle.tryObtainHandle()?.let { pointer ->
                try {
                    perform(pointer)
                } finally {
                    handle.releaseHandle(pointer)
                }
            }

            protected abstract fun free(pointer: CPointer<Pointed>)

            /**
             * The handle is closed even if beforeClose throws. Since this method is final,
             * subclasses add their cleanup through beforeClose.
             */
            final override fun doClose() {
                try {
                    beforeClose()
                } finally {
                    handle.close()
                }
            }

            protected open fun beforeClose() { }
        }
    }

    /**
     * @throws IllegalArgumentException Thrown by [Initializer.consume]
     */
    internal fun <Child : Node<BaseError>> internal__tryCreateChild(factory: (Initializer<*>) -> Child): Child? =
        runIfNotStopped {
            // A fresh initializer is created for each call, so each child consumes its own.
            val initializer = InitializerInstance()

            // If this resource left the Active state while the factory ran, the new child is
            // stopped before it is registered, so it never runs work in a stopping tree.
            factory(initializer).also { child ->
                if (activityPermitTracking.state != InternalDittoResourcePermitTracking.State.Active) {
                    // This resource is no longer active, so the new child is stopped as well
                    (child as InternalDittoResource<BaseError>).stopRecursively()
                }
                addChild(child)
            }
        }

    // region Debugging utilities
    private fun debugTreeDescription(resource: InternalDittoResource<BaseError>, verbose: Boolean): String {
        // simpleName is null for anonymous classes, so toString is used in that case.
        val description = if (verbose) resource.toString() else resource::class.simpleName ?: resource.toString()

        return "$description - ${resource.activityPermitTracking.state}"
    }

    private fun debugTreeRecurse(
        stringBuilder: StringBuilder,
        verbose: Boolean,
        resource: InternalDittoResource<BaseError>,
        ancestorFlags: List<Boolean>
    ) {
        // Each ancestor flag is true when that ancestor was a last child. For example, the flags
        // [false, true] produce "│\t└──".
        val prefix = buildString {
            ancestorFlags
                .dropLast(1) // the last flag is drawn as the connector below
                .forEach { isLastParent ->
                    append(if (isLastParent) "\t" else "│\t")
                }

            if (ancestorFlags.isNotEmpty()) {
                val isLastChild = ancestorFlags.last()
                append(if (isLastChild) "└──" else "├──")
            }
        }

        stringBuilder.append("$prefix ${debugTreeDescription(resource, verbose)}").append('\n')

        // Includes children that are still closing, so the tree remains complete during
        // privateClose.
        val allChildren = (resource.childList + resource.childrenPendingRemoval).toList()
        allChildren.forEachIndexed { index, child ->
            val childIsLast = index == allChildren.lastIndex

            debugTreeRecurse(stringBuilder, verbose, child, ancestorFlags + childIsLast)
        }
    }
    // endregion

    internal fun <T> requireDittoHandle(
        methodName: String = methodNameLookup,
        closure: (CPointer<CDitto>) -> T
    ): T = requireActive {
        // Runs inside requireActive, so an inactive resource raises a fatal error before the
        // handle is requested.
        dittoHandle
            .obtainHandle(methodName)
            .let { pointer ->
                try {
                    closure(pointer)
                } finally {
                    dittoHandle.releaseHandle(pointer)
                }
            }
    }

    internal fun <T> tryWithDittoHandle(
        methodName: String = methodNameLookup,
        closure: (CPointer<CDitto>) -> T
    ): T? = runIfActive {
        // Returns null if the resource is not active or the handle cannot be obtained.
        dittoHandle.tryObtainHandle()?.let { pointer ->
            try {
                closure(pointer)
            } finally {
                dittoHandle.releaseHandle(pointer)
            }
        }
    }

    internal fun <T> runIfActive(
        closure: () -> T
    ): T? = if (activityPermitTracking.acquireIfActive()) {
        try {
            closure()
        } finally {
            activityPermitTracking.release()
        }
    } else {
        null
    }

    internal fun <T> runIfNotStopped(
        closure: () -> T
    ): T? = if (activityPermitTracking.acquireIfNotStopped()) {
        try {
            closure()
        } finally {
            activityPermitTracking.release()
        }
    } else {
        null
    }

    /**
     * Because this function is inline, the closure may return from the caller.
     */
    internal inline fun <T> requireActive(
        closure: () -> T
    ): T {
        if (activityPermitTracking.acquireIfActive()) {
            try {
                return closure()
            } finally {
                activityPermitTracking.release()
            }
        }
        // Reached only when no permit was granted; this path uses the error factory, unlike
        // requireNotStopped.
        throw errorFactory.createFatalError("Resource $this is not active, cannot proceed! Current state is ${activityPermitTracking.state}")
    }

    internal fun <T> requireNotStopped(
        closure: () -> T
    ): T {
        if (activityPermitTracking.acquireIfNotStopped()) {
            try {
                return closure()
            } finally {
                activityPermitTracking.release()
            }
        }
        // Unlike requireActive, this throws a plain IllegalStateException.
        throw IllegalStateException("Resource $this is closed, cannot proceed! Current state is ${activityPermitTracking.state}")
    }
}
