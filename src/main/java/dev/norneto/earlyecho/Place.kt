package dev.norneto.earlyecho

import kotlin.math.abs

object Place {
    // whole samples to delay, from the two we measure — negative wraps around the end
    fun delay(own: Double, other: Double): Int {
        val d = BUF / 2 + other - own
        // floorMod keeps the result in 0 until BUF even when own leads other by more than BUF / 2.
        return Math.floorMod(Math.round(d).toInt(), BUF)
    }

    // have the two echoes slipped apart since placement
    fun drifted(own: Double, other: Double): Boolean =
        abs(wrapHalf(own - other - BUF / 2)) > 192

    // what the place step should do for this tick, or null
    fun decide(placed: Boolean, heardFor: Int, deafFor: Int, sinceMove: Long, own: Double?, other: Double?): Move? {
        if (own == null) return null
        if (other == null) {
            // With no other echo for over DEAF ticks, fall back to BUF / 3 without marking placed,
            // so placement is still tried.
            if (!placed && deafFor > DEAF) return Move(BUF / 3, places = false)
            return null
        }
        if (!placed) {
            if (heardFor > 8) return Move(delay(own, other), places = true)
            return null
        }
        // Once placed, re-place only after 3_000_000_000 has passed and drift exceeds 192 samples.
        if (sinceMove > 3_000_000_000L && drifted(own, other)) return Move(delay(own, other), places = true)
        return null
    }

    class Move(val samples: Int, val places: Boolean)

    const val DEAF = 35
}
