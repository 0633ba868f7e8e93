/*
 * Lets native code call back into a Kotlin function through a context pointer that refers to this
 * bridge's ArcStableReference. Each static bridge overload turns that pointer back into the
 * RustBridge and calls the stored function with the native arguments. The typed invoke factories
 * pair a C function type with a Kotlin function of the same arity, which is what the unchecked
 * casts in bridge depend on. performRustCallWithArc gives native code retain and release entry
 * points and drops its own temporary retain afterwards. performRustCall hands over one retain,
 * whose release is the free function given to native code.
 */
package com.talveno.internal.util.ffi

import com.talveno.dittoffi.StableRef
import com.talveno.dittoffi.asStableRef
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.reinterpret

/**
 * A bridge between a kotlin function, via its [StableRef],
 * and a C function that can call back into kotlin utilizing the [StableRef].
 */
internal class RustBridge<CALLBACK : Function<*>> private constructor(
    private val bridgeHelper: CPointer<CFunction<CALLBACK>>,
    private val kotlinFunction: Any
) : ArcStableReference.Owner {

    /**
     * The pointers given to native code come from retaining this reference, so retains and
     * releases here decide how long native code can reach the bridge.
     */
    override val arcStableReference: ArcStableReference<RustBridge<CALLBACK>> = ArcStableReference(this)

    internal companion object {
        operator fun <D, R> invoke(
            bridgeHelper: CPointer<CFunction<D.() -> R>>,
            kotlinFunction: () -> R
        ) = RustBridge(bridgeHelper, kotlinFunction)

        operator fun <D, R, P1> invoke(
            bridgeHelper: CPointer<CFunction<D.(P1) -> R>>,
            kotlinFunction: (P1) -> R
        ) = RustBridge(bridgeHelper, kotlinFunction)

        operator fun <D, R, P1, P2> invoke(
            bridgeHelper: CPointer<CFunction<D.(P1, P2) -> R>>,
            kotlinFunction: (P1, P2) -> R
        ) = RustBridge(bridgeHelper, kotlinFunction)

        @Suppress("UNCHECKED_CAST")
        internal fun <R> bridge(
            receiver: CPointer<out CPointed>?
        ): R {
            // The receiver is the context pointer handed to native code; a null one throws
            // NullPointerException before the stable-reference lookup.
            val context = receiver ?: throw NullPointerException("Receiver cannot be null.")
            val ref = context.asStableRef<RustBridge<*>>().get()
            // The zero-argument invoke factory stores a () -> R function, so a zero-argument C
            // callback finds that type here.
            val kotlinFunction = ref.kotlinFunction as () -> R
            return kotlinFunction()
        }

        @Suppress("UNCHECKED_CAST")
        internal fun <R, P1> bridge(
            receiver: CPointer<out CPointed>?,
            firstParam: P1
        ): R {
            val context = receiver ?: throw NullPointerException("Receiver cannot be null.")
            val ref = context.asStableRef<RustBridge<*>>().get()
            // The first native argument becomes the kotlin function's first argument.
            val kotlinFunction = ref.kotlinFunction as (P1) -> R
            return kotlinFunction(firstParam)
        }

        @Suppress("UNCHECKED_CAST")
        internal fun <R, P1, P2> bridge(
            receiver: CPointer<out CPointed>?,
            firstParam: P1,
            secondParam: P2
        ): R {
            val context = receiver ?: throw NullPointerException("Receiver cannot be null.")
            val ref = context.asStableRef<RustBridge<*>>().get()
            val kotlinFunction = ref.kotlinFunction as (P1, P2) -> R
            // Native arguments are passed to the Kotlin function in the order they arrive.
            return kotlinFunction(firstParam, secondParam)
        }
    }

    /**
     * Used when native code owns exactly one reference: it gets the context, the function that
     * releases it, and the bridge entry point.
     */
    data class BuilderContext<CALLBACK : Function<*>>(
        val context: CPointer<out CPointed>,
        val freeFunction: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
        val kotlinFunction: CPointer<CFunction<CALLBACK>>
    )

    /**
     * Used when native code manages references itself; retainAndGetPointerFunction retains and
     * returns the pointer in one step, and releaseFunction undoes a retain.
     */
    data class ArcBuilderContext<CALLBACK : Function<*>>(
        val context: CPointer<out CPointed>,
        val retainFunction: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
        val retainAndGetPointerFunction: CPointer<CFunction<(CPointer<out CPointed>) -> CPointer<out CPointed>>>,
        val releaseFunction: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
        val kotlinFunction: CPointer<CFunction<CALLBACK>>
    )

    @Suppress("unused")
    fun <T> performRustCallWithArc(
        builder: ArcBuilderContext<CALLBACK>.() -> T
    ): T {
        /**
         * The retain keeps the bridge reachable while the builder passes the context to native
         * code. The release in finally drops only this temporary reference, so native code that
         * keeps the context must take its own through retainFunction.
         */
        val context = arcStableReference.retain()
        return try {
            ArcBuilderContext(
                context = context.asCPointer(),
                retainFunction = arcStableReferenceOwnerRetain_cptr,
                retainAndGetPointerFunction = arcStableReferenceOwnerRetainAndGetPointer_cptr,
                releaseFunction = arcStableReferenceOwnerRelease_cptr,
                kotlinFunction = bridgeHelper
            ).builder()
        } finally {
            arcStableReference.release()
        }
    }

    @Suppress("UNUSED")
    fun <T> performRustCall(
        builder: BuilderContext<CALLBACK>.() -> T
    ): T {
        // Nothing releases this retain here; it stays outstanding until native code calls
        // freeFunction.
        val context = arcStableReference.retain()
        val freeFunction = arcStableReferenceOwnerRelease_cptr
        return BuilderContext(
            context = context.asCPointer(),
            freeFunction = freeFunction.reinterpret(),
            kotlinFunction = bridgeHelper
        ).builder()
    }
}
