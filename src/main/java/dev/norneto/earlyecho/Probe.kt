/*
 * Builds a 640-sample linear chirp across the band, faded at both ends and zero-padded to BUF. It
 * then keeps that chirp's spectrum only at the bins inside the band, with a taper applied. Matcher
 * correlates captures against that spectrum.
 */
package dev.norneto.earlyecho

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class Probe(val band: Band, val rising: Boolean) {
    val bins: IntArray
    val wave: FloatArray
    val specRe: DoubleArray         // this band's bins, windowed — multiplied into each capture
    val specIm: DoubleArray

    init {
        // Bin frequency is index·SR/BUF, so only bins whose frequency falls inside the band are
        // kept.
        bins = (0..BUF / 2).filter { val f = it * SR / BUF; f in band.lo..band.hi }.toIntArray()

        wave = FloatArray(BUF)
        specRe = DoubleArray(bins.size)
        specIm = DoubleArray(bins.size)
        val f0 = if (rising) band.lo else band.hi
        val f1 = if (rising) band.hi else band.lo
        val t1 = 640 / SR
        val ramp = 64  // ~1.3 ms at 48 kHz
        for (i in 0 until 640) {
            val t = i / SR
            val env = when { // raised-cosine fade at each end
                i < ramp -> 0.5 * (1 - cos(PI * i / ramp))
                i > 639 - ramp -> 0.5 * (1 - cos(PI * (639 - i) / ramp))
                else -> 1.0
            }
            // The phase is the integral of a frequency that moves linearly from f0 to f1, reaching
            // f1 at t1.
            wave[i] = (env * 0.9 * sin(2 * PI * (f0 * t + (f1 - f0) * t * t / (2 * t1)))).toFloat()
        }
        val fr = DoubleArray(BUF); for (i in 0 until BUF) fr[i] = wave[i].toDouble()
        val fi = DoubleArray(BUF)
        Fft(BUF).run(fr, fi)
        for (m in bins.indices) { // hann taper across the band's bins
            // Sine-squared weights: with 4 bins they are about 0.146, 0.854, 0.854 and 0.146.
            val w = sin(PI * (m + 0.5) / bins.size); val k = w * w
            specRe[m] = fr[bins[m]] * k; specIm[m] = fi[bins[m]] * k
        }
    }
}
