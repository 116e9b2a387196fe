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

    @Test fun placeDecidesWhenTheSecondPhoneMoves() {
        assertNull(Place.decide(false, 20, 0, 0, null, 100.0))
        val deaf = Place.decide(false, 0, Place.DEAF + 1, 0, 100.0, null)!!
        assertEquals(BUF / 3, deaf.samples)
        assertFalse(deaf.places)
        assertNull(Place.decide(true, 0, Place.DEAF + 1, 0, 100.0, null))
        assertNull(Place.decide(false, 8, 0, 0, 100.0, 300.0))
        // own 100, other 300: delaying by BUF / 2 + 200 puts the own chirp half a period from the other.
        val first = Place.decide(false, 9, 0, 0, 100.0, 300.0)!!
        assertEquals(BUF / 2 + 200, first.samples)
        assertTrue(first.places)
        // Placed: own 100 and other 1124 are half a period apart; only drift past 192 after 3 s moves it.
        assertNull(Place.decide(true, 9, 0, 4_000_000_000L, 100.0, 1124.0))
        assertNull(Place.decide(true, 9, 0, 2_000_000_000L, 100.0, 1424.0))
        assertEquals(BUF / 2 + 1324 - BUF, Place.decide(true, 9, 0, 4_000_000_000L, 100.0, 1424.0)!!.samples)
        // The wrap: other just before own lands inside 0 until BUF.
        assertEquals(BUF / 2 - 50, Place.delay(2000.0, 1950.0))
        assertEquals(BUF / 2 - 50, Place.delay(50.0, 0.0))
    }

    @Test fun watchLearnsThenRaisesAndClearsTheAlarm() {
        val watch = Watch(Sensitivity.NORMAL)
        var t = 0L
        var peerGap = 50.0
        var i = 0
        // A reading every 40 ms; the peer's come 20 ms later, with a wobble of a hundredth of a sample.
        fun run(seconds: Double) {
            val end = t + (seconds * 1e9).toLong()
            while (t < end) {
                watch.addOwn(Reading(t, 100.0, true))
                watch.addPeer(Reading(t + 20_000_000L, peerGap + if (i++ % 2 == 0) 0.01 else -0.01, true))
                watch.step(t)
                t += 40_000_000L
            }
        }
        run(11.5)
        assertTrue(watch.learning)
        assertNull(watch.thresholdUs)
        run(1.0)
        assertFalse(watch.learning)
        assertEquals(Sensitivity.NORMAL.floorUs, watch.thresholdUs!!, 1e-9)
        assertEquals(150 * Watch.US_PER_SAMPLE, watch.sumUs!!, 0.5)

        // The path shortens by 0.2 samples (4.2 µs): the alarm waits RISE, then stays on.
        peerGap = 49.8
        run(0.9)
        assertFalse(watch.alarm)
        assertEquals(4.17, watch.shiftUs!!, 0.3)
        run(1.0)
        assertTrue(watch.alarm)
        // Back to the old path: it clears only after FALL.
        peerGap = 50.0
        run(2.5)
        assertTrue(watch.alarm)
        run(1.5)
        assertFalse(watch.alarm)

        watch.sensitivity = Sensitivity.LOW
        watch.rethreshold()
        assertEquals(Sensitivity.LOW.floorUs, watch.thresholdUs!!, 1e-9)
        // Relearn while the shift is over the threshold but the alarm is not yet on. The new
        // base line learns the shifted path; a step that lands just as learning ends still waits RISE.
        peerGap = 49.8
        run(0.9)
        watch.relearn()
        assertTrue(watch.thresholdUs == null && !watch.alarm)
        run(11.4)
        peerGap = 49.0
        run(0.64)
        assertFalse(watch.learning)
        assertTrue(watch.shiftUs!! > watch.thresholdUs!!)
        assertFalse(watch.alarm)
        run(1.0)
        assertTrue(watch.alarm)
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
