/*
 * Finds where each of two probe chirps sits in one captured frame by cross-correlating in
 * frequency space. match runs one forward transform of the frame into yRe/yIm, then matchOne
 * reuses that spectrum for each probe. matchOne fills that probe's re/im, power and rRe/rIm arrays
 * and returns a noise floor. Callers read the public arrays and floors after each match call.
 */
package dev.norneto.earlyecho

class Matcher(
    private val own: Probe,
    private val other: Probe,
) {
    private val fft = Fft(BUF)
    private val yRe = DoubleArray(BUF)
    private val yIm = DoubleArray(BUF)

    /**
     * Scratch for the inverse transform: after match, holds the complex correlation over every
     * lag.
     */
    val ownRe = DoubleArray(BUF)
    val ownIm = DoubleArray(BUF)
    val otherRe = DoubleArray(BUF)
    val otherIm = DoubleArray(BUF)

    val ownPower = DoubleArray(BUF)
    val otherPower = DoubleArray(BUF)
    /**
     * Sized to the probe's band, one entry per bin in p.bins order.
     */
    val ownRRe = DoubleArray(own.bins.size)
    val ownRIm = DoubleArray(own.bins.size)
    val otherRRe = DoubleArray(other.bins.size)
    val otherRIm = DoubleArray(other.bins.size)
    private val sorted = DoubleArray(BUF)

    var ownFloor = 0.0
    var otherFloor = 0.0

    /**
     * frame needs at least BUF samples; the imaginary part is zeroed because the input is real.
     */
    fun match(frame: FloatArray) {
        for (j in 0 until BUF) {
            yRe[j] = frame[j].toDouble(); yIm[j] = 0.0
        }
        fft.run(yRe, yIm)
        ownFloor = matchOne(own, ownRe, ownIm, ownPower, ownRRe, ownRIm)
        otherFloor = matchOne(other, otherRe, otherIm, otherPower, otherRRe, otherRIm)
    }

    // correlates the capture against one probe's spectrum; returns the median power as the floor
    private fun matchOne(p: Probe, re: DoubleArray, im: DoubleArray,
                         power: DoubleArray, rRe: DoubleArray, rIm: DoubleArray): Double {
        // Cleared because only band bins get written below, and every other bin must stay zero.
        re.fill(0.0); im.fill(0.0)
        for (m in p.bins.indices) {
            val k = p.bins[m]
            // Capture spectrum times the conjugate of the probe spectrum, (yRe + i·yIm)(sRe −
            // i·sIm), gives the correlation's spectrum.
            rRe[m] = (yRe[k] * p.specRe[m] + yIm[k] * p.specIm[m]) / BUF
            rIm[m] = (yIm[k] * p.specRe[m] - yRe[k] * p.specIm[m]) / BUF
            re[k] = rRe[m] * BUF; im[k] = rIm[m] * BUF
        }
        // Only bins from 0 to BUF/2 are filled, so the result is complex, and power uses both
        // parts.
        fft.run(re, im, inverse = true)

        for (j in 0 until BUF) {
            power[j] = re[j] * re[j] + im[j] * im[j]
            sorted[j] = power[j]
        }
        // The value at index BUF/2 of the sorted copy is the median, so a few strong peaks don't
        // raise the floor.
        sorted.sort()
        return sorted[BUF / 2]
    }
}
