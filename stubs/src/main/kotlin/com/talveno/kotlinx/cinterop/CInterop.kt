// Stand-in for the native core's interop layer: a JVM emulation of Kotlin/Native cinterop.
// A pointer is an object reference plus an offset; a C string is a ByteVarOf holding its text;
// a byte slice is a ByteArray; a function pointer wraps the Kotlin function.
package com.talveno.kotlinx.cinterop

import kotlin.reflect.KType

abstract class CPointed

abstract class CVariable : CPointed()

abstract class CStructVar : CVariable()

class CFunction<out F : Function<*>>(val function: F) : CPointed()

class CPointer<out T : CPointed>(val target: Any, val offset: Int = 0) {
    override fun equals(other: Any?): Boolean =
        other is CPointer<*> && other.target === target && other.offset == offset

    override fun hashCode(): Int = System.identityHashCode(target) * 31 + offset

    override fun toString(): String = "CPointer(${target::class.simpleName}@${System.identityHashCode(target)}+$offset)"
}

/** One struct value; for a byte slice it also reads the bytes. */
class CValue<out T>(val value: T) {
    fun toByteArray(): ByteArray = sliceBytes(value)

    fun decodeToString(): String = toByteArray().decodeToString()
}

/** A C string: the text it points to. */
class ByteVarOf<T : Byte>(val text: String = "") : CPointed()

/** A NUL-terminated byte string or an element of a byte slice. */
class UByteVarOf<T : UByte>(val bytes: ByteArray = ByteArray(0)) : CPointed()

class CPointerVarOf<T : CPointer<*>> : CPointed() {
    var cell: T? = null
}

typealias CPointerVar<T> = CPointerVarOf<CPointer<T>>
typealias ByteVar = ByteVarOf<Byte>

/** Reads the bytes of a byte slice: any struct with `array: CPointer<*>` over a ByteArray and `size: Int`. */
fun sliceBytes(slice: Any?): ByteArray {
    requireNotNull(slice) { "null slice" }
    val array = slice.javaClass.getMethod("getArray").invoke(slice) as CPointer<*>
    val size = slice.javaClass.getMethod("getSize").invoke(slice) as Int
    return array.readBytes(size)
}

fun <R> staticCFunction(function: () -> R): CPointer<CFunction<() -> R>> = CPointer(CFunction(function))

fun <P1, R> staticCFunction(function: (P1) -> R): CPointer<CFunction<(P1) -> R>> = CPointer(CFunction(function))

fun <P1, P2, R> staticCFunction(function: (P1, P2) -> R): CPointer<CFunction<(P1, P2) -> R>> =
    CPointer(CFunction(function))

fun <P1, P2, P3, R> staticCFunction(function: (P1, P2, P3) -> R): CPointer<CFunction<(P1, P2, P3) -> R>> =
    CPointer(CFunction(function))

fun <P1, P2, P3, P4, R> staticCFunction(function: (P1, P2, P3, P4) -> R): CPointer<CFunction<(P1, P2, P3, P4) -> R>> =
    CPointer(CFunction(function))

@Suppress("UNUSED_PARAMETER")
fun staticCFunctionImpl(function: Function<*>, returnType: KType, paramTypes: Array<KType>): CPointer<*> =
    CPointer<CFunction<Function<*>>>(CFunction(function))

/** Calls the function behind a pointer with as many arguments as it takes. */
@Suppress("UNCHECKED_CAST")
fun CPointer<CFunction<*>>.invokeDynamic(vararg args: Any?): Any? {
    val f = (target as CFunction<*>).function
    return when (args.size) {
        0 -> (f as () -> Any?)()
        1 -> (f as (Any?) -> Any?)(args[0])
        2 -> (f as (Any?, Any?) -> Any?)(args[0], args[1])
        3 -> (f as (Any?, Any?, Any?) -> Any?)(args[0], args[1], args[2])
        4 -> (f as (Any?, Any?, Any?, Any?) -> Any?)(args[0], args[1], args[2], args[3])
        else -> error("arity ${args.size}")
    }
}

inline fun <T, R> CValue<T>.useContents(block: T.() -> R): R = value.block()

inline fun <reified T : CPointed> cValue(initialize: T.() -> Unit): CValue<T> =
    CValue(T::class.java.getDeclaredConstructor().newInstance().apply(initialize))

val <T : CPointed> T.ptr: CPointer<T> get() = CPointer(this)

@Suppress("UNCHECKED_CAST")
val <T : CPointed> CPointer<T>.pointed: T get() = target as T

open class MemScope {
    val <T : CPointed> CValue<T>.ptr: CPointer<T> get() = CPointer(value as Any)

    open fun clearImpl() {}
}

inline fun <R> memScoped(block: MemScope.() -> R): R = MemScope().block()

inline fun <reified T : CPointed> MemScope.alloc(): T = T::class.java.getDeclaredConstructor().newInstance()

@Suppress("UNCHECKED_CAST")
var <T : CPointer<*>> CPointerVarOf<T>.value: T?
    get() = cell
    set(v) {
        cell = v
    }

@Suppress("UNCHECKED_CAST")
operator fun <T : CPointer<*>> CPointer<CPointerVarOf<T>>.get(index: Int): T? = (target as Array<Any?>)[offset + index] as T?

@Suppress("UNCHECKED_CAST")
fun <T : CPointed> CPointer<*>.reinterpret(): CPointer<T> = this as CPointer<T>

fun <T : CPointed> T.readValue(): CValue<T> = CValue(this)

fun CPointer<*>.readBytes(count: Int): ByteArray = when (val t = target) {
    is ByteArray -> t.copyOfRange(offset, offset + count)
    is UByteVarOf<*> -> t.bytes.copyOfRange(offset, offset + count)
    else -> error("not a byte buffer: $this")
}

fun ByteArray.writeBytes(dest: CPointer<UByteVarOf<UByte>>, count: Int) {
    copyInto(dest.target as ByteArray, dest.offset, 0, count)
}

/** The bytes of a struct that is a byte slice (or a fixed byte array laid out like one). */
fun CStructVar.toByteArray(): ByteArray = sliceBytes(this)

fun CStructVar.decodeToString(): String = toByteArray().decodeToString()

fun CPointer<ByteVarOf<Byte>>.toKString(): String = (target as ByteVarOf<*>).text

val String.cstr: CValue<ByteVarOf<Byte>> get() = CValue(ByteVarOf(this))

fun CPointer<UByteVarOf<UByte>>.decodeToStringFromUByte(): String =
    (target as UByteVarOf<*>).bytes.decodeToString().substringBefore('\u0000')
