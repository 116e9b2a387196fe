package dev.norneto.earlyecho

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EchoTest {
    @Test fun findsBothChirpsAtFractionalPositions() {
        val own = Probe(Band.HIGH, true)
        val other = Probe(Band.HIGH, false)
        val block = FloatArray(BUF)
        add(block, own.wave, 300.4)
        add(block, other.wave, 1324.7, 0.5)
        val matcher = Matcher(own, other)
        val ownTrack = Track(own)
        val otherTrack = Track(other)
        var o: Peak? = null
        var p: Peak? = null
        repeat(3) {
            matcher.match(block)
            o = ownTrack.find(matcher.ownRe, matcher.ownIm, matcher.ownPower, matcher.ownFloor, matcher.ownRRe, matcher.ownRIm)
            p = otherTrack.find(matcher.otherRe, matcher.otherIm, matcher.otherPower, matcher.otherFloor,
                matcher.otherRRe, matcher.otherRIm, avoid = o!!.at)
        }
        assertEquals(300.4, o!!.at, 0.05)
        assertEquals(1324.7, p!!.at, 0.05)
        assertTrue(o!!.db > Track.HEARD_DB && p!!.db > Track.HEARD_DB)
    }

    // Adds the wave delayed by d samples (fractional too), wrapping around the block.
    private fun add(block: FloatArray, wave: FloatArray, d: Double, gain: Double = 1.0) {
        val re = DoubleArray(BUF) { wave[it].toDouble() }
        val im = DoubleArray(BUF)
        val fft = Fft(BUF)
        fft.run(re, im)
        for (k in 0 until BUF) {
            val w = 2 * PI * (if (k <= BUF / 2) k else k - BUF) / BUF
            val c = cos(w * d); val s = -sin(w * d)
            val r = re[k] * c - im[k] * s
            im[k] = re[k] * s + im[k] * c; re[k] = r
        }
        fft.run(re, im, inverse = true)
        for (i in 0 until BUF) block[i] += (gain * re[i]).toFloat()
    }
}
