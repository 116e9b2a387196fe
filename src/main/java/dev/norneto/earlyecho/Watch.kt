package dev.norneto.earlyecho

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

// Watching: pair this phone's readings with the peer's, smooth their sum,
// learn how sure it can be from its own wobble, and alarm when the shift
// stays above the threshold. Spikes are never muted — only the alarm
// waits for them to settle.
class Watch(var sensitivity: Sensitivity = Sensitivity.NORMAL) {
    private val own = ArrayDeque<Reading>()    // this phone's readings
    private val peer = ArrayDeque<Reading>()   // the other phone's readings
    /**
     * Timestamped sums from the last SMOOTH nanoseconds, fed to the median.
     */
    private val sums = ArrayDeque<Pair<Long, Double>>()
    private val points = ArrayDeque<Point>()   // smoothed sums, one per POINT
    /**
     * Time ranges whose readings are never paired; only the latest 20 are kept.
     */
    private val skips = ArrayDeque<LongRange>()
    private var fit: Line? = null
    private var fitAt = 0L
    private var over: Long? = null
    private var under: Long? = null

    var startedAt: Long? = null; private set
    var learnedAt: Long? = null; private set
    var thresholdUs: Double? = null; private set
    var noiseUs: Double? = null; private set
    var alarm = false; private set
    var alarmSince: Long? = null; private set
    var shiftUs: Double? = null; private set     // drift below the fitted base line
    var sumUs: Double? = null; private set

    private class Point(val t: Long, val v: Double, val alarm: Boolean)

    fun reset() {
        own.clear(); peer.clear(); sums.clear(); points.clear(); skips.clear()
        startedAt = null; learnedAt = null; thresholdUs = null; noiseUs = null
        alarm = false; alarmSince = null; shiftUs = null; sumUs = null
        over = null; under = null; fit = null
    }

    // Forget the learned base line and threshold; queued readings and the noise stay.
    fun relearn() {
        points.clear(); sums.clear()
        startedAt = null; learnedAt = null; thresholdUs = null; alarm = false; alarmSince = null
        fit = null; over = null
    }

    fun skip(from: Long, to: Long) {
        skips.addLast(from..to)
        while (skips.size > 20) skips.removeFirst()
    }

    fun addOwn(r: Reading) { own.addLast(r) }

    fun addPeer(r: Reading) {
        // Out-of-order or repeated times are dropped, so peerAt can walk the queue in time order.
        if (peer.isNotEmpty() && r.t <= peer.last().t) return  // only ever in order
        peer.addLast(r)
        while (peer.size > 400) peer.removeFirst()
    }

    // A block with no partner this late is lost — one wild block must not
    // delay everything behind it.
    fun step(now: Long, late: Long = 1_500_000_000): List<Row> {
        val out = mutableListOf<Row>()
        val latest = peer.lastOrNull()?.t
        while (own.isNotEmpty()) {
            val r = own.first()
            // A reading is paired only once the peer has one at or after its time.
            if (latest != null && latest >= r.t) {
                own.removeFirst()
                val p = if (r.ok && skips.none { r.t in it }) peerAt(r.t) else null
                if (p == null) out += Row(r.t, r.gap * US_PER_SAMPLE, null, null, null, null, null, thresholdUs, alarm)
                else out += take(r, p)
            } else {
                // Not pairable yet and younger than late: stop here, so later readings keep their
                // order.
                if (now - r.t < late) break
                own.removeFirst()
                out += Row(r.t, r.gap * US_PER_SAMPLE, null, null, null, null, null, thresholdUs, alarm)
            }
        }
        return out
    }

    // Take the other ear's straight line between the two readings that bracket ours.
    // A pause between its readings means it had no idea either: build none.
    private fun peerAt(t: Long): Double? {
        var a: Reading? = null
        var b: Reading? = null
        // a ends as the last peer reading at or before t, b as the first one after it.
        for (r in peer) { if (r.t > t) { b = r; break }; a = r }
        if (a == null || b == null || !a.ok || !b.ok) return null
        if (b.t - a.t > 150_000_000L) return null         // stopped hearing us: no line invented
        val turn = wrapHalf(b.gap - a.gap)
        if (abs(turn) > 0.5) return null                  // it jumped; not a line
        // Example: gap 10.0 at 0 ms and 10.4 at 100 ms, with t at 25 ms, gives 10.1.
        return a.gap + turn * (t - a.t) / (b.t - a.t)
    }

    private fun take(r: Reading, p: Double): Row {
        val sum = (wrapP(r.gap + p + 256.0) - 256.0) * US_PER_SAMPLE
        val start = startedAt ?: r.t.also { startedAt = it }
        sumUs = sum
        sums.addLast(r.t to sum)
        while (sums.isNotEmpty() && r.t - sums.first().first > SMOOTH) sums.removeFirst()
        // The median keeps single wild sums out of the smoothed value.
        val smooth = median(sums.map { it.second })

        if (points.isEmpty() || r.t - points.last().t >= POINT) {
            points.addLast(Point(r.t, smooth, alarm))
            while (points.isNotEmpty() && r.t - points.first().t > KEEP) points.removeFirst()
        }

        // Refit the trend through the quiet part of the memory, at most once a
        // second and never while the alarm is on.
        if (!alarm && r.t - fitAt >= 1_000_000_000) {
            fitAt = r.t
            // Only points 5–35 s old and taken outside an alarm, so a shift in progress doesn't
            // bend the base line.
            val seen = points.filter { r.t - it.t in GAP..BACK && !it.alarm }
            // Under six points the line is flat at their mean, or at the current value if there
            // are none.
            fit = if (seen.size >= 6) Line.of(seen.map { it.t }, seen.map { it.v })
                  else Line(0.0, seen.map { it.v }.ifEmpty { listOf(smooth) }.average(), r.t)
        }

        if (learnedAt == null && r.t - start >= LEARN) {
            // The first sixth of learning (2 s) is left out of the base line and the noise.
            val seen = points.filter { it.t - start >= LEARN / 6 }
            val base = Line.of(seen.map { it.t }, seen.map { it.v })
            // With fewer than five points the noise is 0, leaving the threshold at the sensitivity
            // floor.
            val noise = if (seen.size < 5) 0.0
                        else sqrt(seen.map { (it.v - base.at(it.t)) * (it.v - base.at(it.t)) }.average())
            noiseUs = noise
            thresholdUs = max(sensitivity.floorUs, sensitivity.times * noise)
            learnedAt = r.t
            fit = base
            fitAt = r.t                      // no refit the very second we learned it
        }

        // How far the smoothed sum sits below the fitted line.
        val ref = fit?.at(r.t) ?: smooth
        val slip = ref - smooth
        shiftUs = slip

        thresholdUs?.let { th ->
            if (!alarm) {
                // The slip must stay above the threshold for RISE to raise the alarm, and below
                // half of it for FALL to clear it.
                if (slip > th) {
                    if (over == null) over = r.t
                    if (r.t - over!! >= RISE) { alarm = true; alarmSince = r.t; under = null }
                } else over = null
            } else {
                if (slip < th / 2) {
                    if (under == null) under = r.t
                    if (r.t - under!! >= FALL) { alarm = false; alarmSince = null; over = null }
                } else under = null
            }
        }

        return Row(r.t, r.gap * US_PER_SAMPLE, p * US_PER_SAMPLE, sum, smooth, ref, slip, thresholdUs, alarm)
    }

    fun rethreshold() {
        // Does nothing before learning has measured the noise.
        val n = noiseUs ?: return
        thresholdUs = max(sensitivity.floorUs, sensitivity.times * n)
    }

    val learning: Boolean get() = startedAt != null && learnedAt == null
    fun learnLeft(now: Long): Double? {
        val s = startedAt ?: return null
        if (learnedAt != null) return null
        // Seconds left, never negative: 4.5 s after the start leaves 7.5.
        return max(0.0, (LEARN - (now - s)) / 1e9)
    }

    companion object {
        const val SMOOTH = 1_000_000_000L
        const val LEARN = 12_000_000_000L
        const val RISE = 1_000_000_000L
        const val FALL = 3_000_000_000L
        const val BACK = 35_000_000_000L
        const val KEEP = 60_000_000_000L
        const val POINT = 250_000_000L
        const val GAP = 5_000_000_000L
        const val US_PER_SAMPLE = 1e6 / SR
    }
}

fun median(v: List<Double>): Double {
    // Empty input gives 0.0; an even count averages the two middle values.
    if (v.isEmpty()) return 0.0
    val s = v.sorted()
    return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2
}
