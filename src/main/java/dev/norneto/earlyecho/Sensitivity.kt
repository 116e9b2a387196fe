/*
 * Three presets, each carrying a floorUs, a times value and a display label.
 */
package dev.norneto.earlyecho

enum class Sensitivity(val floorUs: Double, val times: Double, val label: String) {
    HIGH(0.5, 4.0, "High"), NORMAL(1.0, 6.0, "Normal"), LOW(2.0, 9.0, "Low"),
}
