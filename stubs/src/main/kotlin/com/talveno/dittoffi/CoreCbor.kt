// Stand-in for the native core's CBOR handling: reads and writes the payloads the project encodes
// (config, query arguments, items) as plain Kotlin values: Map, List, String, Long, Double, Boolean,
// ByteArray and null.
package com.talveno.dittoffi

import java.io.ByteArrayOutputStream

internal object CoreCbor {
    fun decode(bytes: ByteArray): Any? = Reader(bytes).read()

    fun encode(value: Any?): ByteArray = ByteArrayOutputStream().also { write(it, value) }.toByteArray()

    private fun head(out: ByteArrayOutputStream, major: Int, n: Long) {
        val m = major shl 5
        when {
            n < 24 -> out.write(m or n.toInt())
            n < 0x100 -> { out.write(m or 24); out.write(n.toInt()) }
            n < 0x10000 -> { out.write(m or 25); for (s in 8 downTo 0 step 8) out.write((n shr s).toInt() and 0xff) }
            n < 0x100000000L -> { out.write(m or 26); for (s in 24 downTo 0 step 8) out.write((n shr s).toInt() and 0xff) }
            else -> { out.write(m or 27); for (s in 56 downTo 0 step 8) out.write((n shr s).toInt() and 0xff) }
        }
    }

    private fun write(out: ByteArrayOutputStream, v: Any?) {
        when (v) {
            null -> out.write(0xf6)
            is Boolean -> out.write(if (v) 0xf5 else 0xf4)
            is Int, is Long, is Short, is Byte -> {
                val n = (v as Number).toLong()
                if (n >= 0) head(out, 0, n) else head(out, 1, -1 - n)
            }
            is ULong -> head(out, 0, v.toLong())
            is Float, is Double -> {
                // Every Float or Double is written as an 8-byte double, even where CBOR's half or
                // single forms would hold it exactly, so reading it back always gives a Double.
                out.write(0xfb)
                val bits = (v as Number).toDouble().toRawBits()
                for (s in 56 downTo 0 step 8) out.write((bits shr s).toInt() and 0xff)
            }
            is String -> v.encodeToByteArray().let { head(out, 3, it.size.toLong()); out.write(it) }
            is ByteArray -> { head(out, 2, v.size.toLong()); out.write(v) }
            is List<*> -> { head(out, 4, v.size.toLong()); v.forEach { write(out, it) } }
            is Map<*, *> -> { head(out, 5, v.size.toLong()); v.forEach { (k, x) -> write(out, k); write(out, x) } }
            else -> error("cannot encode ${v::class}")
        }
    }

    private class Reader(val b: ByteArray) {
        var i = 0

        fun byte(): Int = if (i < b.size) b[i++].toInt() and 0xff else throw IllegalArgumentException("truncated CBOR")

        fun arg(info: Int): Long = when {
            info < 24 -> info.toLong()
            info in 24..27 -> { var n = 0L; repeat(1 shl (info - 24)) { n = (n shl 8) or byte().toLong() }; n }
            info == 31 -> -1
            else -> throw IllegalArgumentException("bad CBOR header")
        }

        fun read(): Any? {
            val h = byte()
            val major = h shr 5
            val info = h and 31
            return when (major) {
                0 -> arg(info)
                1 -> -1 - arg(info)
                2, 3 -> {
                    val n = arg(info).toInt()
                    require(n >= 0) { "indefinite strings unsupported" }
                    val s = b.copyOfRange(i, i + n).also { i += n }
                    if (major == 3) s.decodeToString() else s
                }
                4 -> items(arg(info)) { read() }
                5 -> LinkedHashMap<Any?, Any?>().also { m -> items(arg(info)) { m[read()] = read() } }
                // A tag's number is read and dropped, so a tagged item decodes as its bare
                // content, unlike CBOR, where the tag gives that content a meaning such as a date
                // or a big number.
                6 -> { arg(info); read() }
                else -> when (info) {
                    20 -> false
                    21 -> true
                    // Undefined (23) and null (22) both decode to null here, although CBOR keeps
                    // undefined apart from null.
                    22, 23 -> null
                    25 -> { val bits = arg(info).toInt(); halfToFloat(bits).toDouble() }
                    26 -> Float.fromBits(arg(info).toInt()).toDouble()
                    27 -> Double.fromBits(arg(info))
                    else -> throw IllegalArgumentException("unsupported simple value $info")
                }
            }
        }

        inline fun items(n: Long, each: () -> Any?): List<Any?> {
            val out = ArrayList<Any?>()
            if (n < 0) {
                while (b[i].toInt() and 0xff != 0xff) out.add(each())
                i++
            } else {
                repeat(n.toInt()) { out.add(each()) }
            }
            return out
        }

        fun halfToFloat(h: Int): Float {
            val exp = (h shr 10) and 0x1f
            val mant = h and 0x3ff
            val v = when (exp) {
                0 -> mant * Math.pow(2.0, -24.0)
                31 -> if (mant == 0) Double.POSITIVE_INFINITY else Double.NaN
                else -> (mant + 1024) * Math.pow(2.0, exp - 25.0)
            }
            return (if (h and 0x8000 != 0) -v else v).toFloat()
        }
    }
}
