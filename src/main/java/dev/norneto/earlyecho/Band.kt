package dev.norneto.earlyecho

/** The pitch band that both chirps sweep, in Hz. */
enum class Band(val lo: Double, val hi: Double, val label: String) {
    HIGH(11000.0, 16000.0, "High"), LOW(3000.0, 8000.0, "Low"),
}
