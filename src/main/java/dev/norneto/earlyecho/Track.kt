package dev.norneto.earlyecho

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sin

class Track(probe: Probe) {
    /**
     * Radians per sample for each probe bin of a BUF-point transform.
     */
    private val omega = DoubleArray(probe.bins.size) { probe.bins[it] * 2 * PI / BUF }
    private val mid: Double
    var last: Double? = null; private set

    var usualPhase = 0.0; private set
    private var turnRe = 0.0
    private var turnIm = 0.0
    private var seen = 0

    var lastPhase = 0.0; private set
    var off = 0.0; private set

    val steady: Boolean get() = seen >= SETTLE

    init {
        var sw = 0.0
        var sk = 0.0
        for (m in probe.bins.indices) {
            val w = probe.specRe[m] * probe.specRe[m] + probe.specIm[m] * probe.specIm[m]
            sw += w
            sk += omega[m] * w
        }
        // Power-weighted mean frequency of the probe; fine() uses it to turn a phase offset into a
        // position offset.
        mid = sk / sw
    }

    fun lose() { last = null }

    fun find(
        cRe: DoubleArray, cIm: DoubleArray, power: DoubleArray, floor: Double,
        rRe: DoubleArray, rIm: DoubleArray, avoid: Double? = null,
    ): Peak? {
        var top = -1
        var best = -1
        val clue = last
        for (j in 0 until BUF) {
            // Bins within GUARD of the avoided peak count neither as top nor as candidate.
            if (avoid != null && abs(wrapHalf(j - avoid)) < GUARD) continue
            if (top < 0 || power[j] > power[top]) top = j
            // Prefers the strongest bin within NEAR of the previous position, so the track stays on
            // the same peak.
            if (clue != null && abs(wrapHalf(j - clue)) <= NEAR && (best < 0 || power[j] > power[best]))
                best = j
        }
        if (top < 0) return null
        // The nearby bin is dropped if it is more than four times weaker than the overall top.
        if (best < 0 || power[best] < power[top] / 4.0) best = top

        // Beside an avoided peak, the floor is the median power outside its guard band.
        val ground = if (avoid == null) floor else quiet(power, avoid)
        val db = 10 * log10(max(power[best], 1e-30) / max(ground, 1e-30))
        // Too weak to believe: the track is forgotten and only the whole bin is returned.
        if (db < HEARD_DB) { last = null; return Peak(best.toDouble(), db) }

        val at = wrapP(fine(rRe, rIm, best.toDouble()))
        last = at
        return Peak(at, db)
    }

    private val rest = DoubleArray(BUF)
    private fun quiet(power: DoubleArray, near: Double): Double {
        var n = 0
        for (j in 0 until BUF) if (abs(wrapHalf(j - near)) > GUARD) rest[n++] = power[j]
        rest.sort(0, n)
        // Gives 0.0 when every bin falls within the guard; find() then clamps it to 1e-30.
        return if (n > 0) rest[n / 2] else 0.0
    }

    // Refine the peak position with a few Newton steps, then measure the phase
    // against the settled average phase and correct the position by that offset.
    private fun fine(rRe: DoubleArray, rIm: DoubleArray, start: Double): Double {
        var nu = start
        var peakRe = 0.0
        var peakIm = 0.0
        repeat(5) { var r = 0.0; var i = 0.0; var r1 = 0.0; var i1 = 0.0; var r2 = 0.0; var i2 = 0.0
            for (m in omega.indices) {
                val w = omega[m]
                val c = cos(w * nu)
                val s = sin(w * nu)
                val pr = rRe[m] * c - rIm[m] * s
                val pi = rRe[m] * s + rIm[m] * c
                r += pr; i += pi
                r1 -= w * pi; i1 += w * pr
                r2 -= w * w * pr; i2 -= w * w * pi
            }
            peakRe = r; peakIm = i
            val d1 = r * r1 + i * i1
            val d2 = r1 * r1 + i1 * i1 + r * r2 + i * i2
            // Steps only where curvature is negative, toward a maximum, and by at most half a bin.
            if (!(d2 >= 0)) nu -= (d1 / d2).coerceIn(-0.5, 0.5)
        }
        val phase = atan2(peakIm, peakRe)
        if (seen < SETTLE) {
            seen++
            turnRe += (cos(phase) - turnRe) / seen
            turnIm += (sin(phase) - turnIm) / seen
        }
        usualPhase = atan2(turnIm, turnRe)
        lastPhase = phase
        off = turn(phase - usualPhase)
        // Example: off 0.2 rad with mid 0.4 rad per sample moves the position back by 0.5.
        return nu - off / mid
    }

    companion object {
        const val HEARD_DB = 16.0   // was the peak worth believing?
        const val NEAR = 16         // samples either side of the last position searched first
        const val GUARD = 640       // bins left out around the avoided peak
        const val SETTLE = 128      // blocks to learn where this ear sits
    }
}
