@file:JvmName("WatchKt")

package dev.norneto.earlyecho

fun median(v: List<Double>): Double {
    // Empty input gives 0.0; an even count averages the two middle values.
    if (v.isEmpty()) return 0.0
    val s = v.sorted()
    return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2
}
