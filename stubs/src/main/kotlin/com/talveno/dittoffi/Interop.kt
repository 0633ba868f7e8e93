// Stand-in for the native core's binding helpers: scopes, byte slices, C strings, stable references.
package com.talveno.dittoffi

import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CPointerVarOf
import com.talveno.kotlinx.cinterop.CStructVar
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf

/** A slice: `size` elements behind `array` (bytes in a ByteArray, pointers in an Array). */
class DynamicArray<T : CPointed>(var array: CPointer<T>, var size: Int) : CStructVar() {
    constructor() : this(CPointer<T>(ByteArray(0)), 0)
}

typealias Slice = CValue<DynamicArray<UByteVarOf<UByte>>>

fun slice(bytes: ByteArray): Slice = CValue(DynamicArray(CPointer<UByteVarOf<UByte>>(bytes.copyOf()), bytes.size))

fun cString(text: String): CPointer<ByteVarOf<Byte>> = CPointer(ByteVarOf<Byte>(text))

class MemScope : com.talveno.kotlinx.cinterop.MemScope() {
    fun toUnsignedDynamicArrayAllocCValue(bytes: ByteArray): Slice = slice(bytes)

    fun toUnsignedDynamicArrayAllocCValue(string: String): Slice = slice(string.encodeToByteArray())

    @JvmName("byteArrayToUnsignedDynamicArrayAllocCValue")
    fun ByteArray.toUnsignedDynamicArrayAllocCValue(): Slice = slice(this)

    @JvmName("stringToUnsignedDynamicArrayAllocCValue")
    fun String.toUnsignedDynamicArrayAllocCValue(): Slice = slice(encodeToByteArray())

    fun toDynamicArrayAllocCValue(source: UByteArray): Slice = slice(source.asByteArray())

    fun <T : CPointed> List<CPointer<T>>.toDynamicArrayOfPointersAllocCValue(): CValue<DynamicArray<CPointerVarOf<CPointer<T>>>> =
        CValue(DynamicArray(CPointer<CPointerVarOf<CPointer<T>>>(toTypedArray<Any?>()), size))

    fun toUByteArray16AllocPointer(bytes: ByteArray): CPointer<UByteArray16> = CPointer(UByteArray16(CPointer(bytes.copyOf(16)), 16))

    inline fun <reified T : CPointed> unsafeAlloc(): T = T::class.java.getDeclaredConstructor().newInstance()
}

/**
 * Nothing is allocated or freed by this scope, since each slice is a copy in a Kotlin array. This
 * is unlike Kotlin/Native's memScoped, which frees its native allocations when the block ends.
 */
inline fun <R> memScoped(block: MemScope.() -> R): R = MemScope().block()

fun consumeToKString(p: CPointer<ByteVarOf<Byte>>): String = (p.target as ByteVarOf<*>).text

@JvmName("consumeToKStringExt")
fun CPointer<ByteVarOf<Byte>>.consumeToKString(): String = consumeToKString(this)

fun consumeToByteArray(s: Slice): ByteArray = s.toByteArray()

@JvmName("consumeToByteArrayExt")
fun Slice.consumeToByteArray(): ByteArray = toByteArray()

fun consumeToUByteArray(s: DynamicArray<UByteVarOf<UByte>>): ByteArray = CValue(s).toByteArray()

@JvmName("consumeToUByteArrayExt")
fun DynamicArray<UByteVarOf<UByte>>.consumeToUByteArray(): ByteArray = consumeToUByteArray(this)

fun Slice?.consumeToUByteArrayOrNull(): UByteArray? = this?.toByteArray()?.asUByteArray()

fun Slice.consumeAndDecodeToString(): String = toByteArray().decodeToString()

fun Slice.decodeToString(): String = toByteArray().decodeToString()

fun Slice.toByteArray(): ByteArray = toByteArray()

fun Boolean.toInt(): Int = if (this) 1 else 0

fun TODONullptr(message: String = "unexpected null pointer from the core"): Nothing = throw NullPointerException(message)

/** A stable reference: a box holding a Kotlin object, handed to the core as a pointer. */
class StableRef<out T : Any>(private val ptr: CPointer<*>) {
    private val box: Box get() = ptr.target as Box

    // Using the reference after dispose throws IllegalStateException here, whereas the same use of
    // Kotlin/Native's StableRef is undefined.
    @Suppress("UNCHECKED_CAST")
    fun get(): T = (box.value ?: error("StableRef used after dispose")) as T

    fun dispose() {
        box.value = null
    }

    fun asCPointer(): CPointer<out CPointed> = ptr.reinterpretAny()

    class Box(@Volatile var value: Any?) : CPointed()

    companion object {
        fun <T : Any> create(any: T): StableRef<T> = StableRef(CPointer<Box>(Box(any)))
    }
}

@Suppress("UNCHECKED_CAST")
private fun CPointer<*>.reinterpretAny(): CPointer<CPointed> = this as CPointer<CPointed>

fun <T : Any> CPointer<*>.asStableRef(): StableRef<T> = StableRef(this)
