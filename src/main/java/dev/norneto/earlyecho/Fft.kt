package dev.norneto.earlyecho

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Radix-2 transform of n points (a power of two), in place; the inverse divides by n. */
class Fft(private val n: Int) {
    private val cos = DoubleArray(n / 2) { cos(2 * PI * it / n) }
    private val sin = DoubleArray(n / 2) { sin(2 * PI * it / n) }

    fun run(re: DoubleArray, im: DoubleArray, inverse: Boolean = false) {
        var j = 0
        for (i in 1 until n) { // bit-reversed order
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) {
                val r = re[i]; re[i] = re[j]; re[j] = r
                val m = im[i]; im[i] = im[j]; im[j] = m
            }
        }
        val sign = if (inverse) 1.0 else -1.0
        var size = 2
        while (size <= n) {
            val half = size / 2
            val step = n / size
            for (start in 0 until n step size) {
                for (k in 0 until half) {
                    val wr = cos[k * step]
                    val wi = sign * sin[k * step]
                    val a = start + k
                    val b = a + half
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr; im[b] = im[a] - ti
                    re[a] += tr; im[a] += ti
                }
            }
            size *= 2
        }
        if (inverse) for (i in 0 until n) { re[i] /= n; im[i] /= n }
    }
}
