package dev.norneto.earlyecho

/** A straight line in time: value at t0, changing by slope per nanosecond. */
class Line(val slope: Double, val value: Double, val t0: Long) {
    fun at(t: Long): Double = value + slope * (t - t0)

    companion object {
        /** The least-squares line through the points; flat at their mean when the times don't spread. */
        fun of(ts: List<Long>, vs: List<Double>): Line {
            val t0 = ts.firstOrNull() ?: 0L
            val dt = ts.map { (it - t0).toDouble() }
            val mt = dt.average()
            val mv = vs.average()
            var sxy = 0.0
            var sxx = 0.0
            for (i in dt.indices) {
                sxy += (dt[i] - mt) * (vs[i] - mv)
                sxx += (dt[i] - mt) * (dt[i] - mt)
            }
            val slope = if (sxx > 0) sxy / sxx else 0.0
            return Line(slope, mv - slope * mt, t0)
        }
    }
}
