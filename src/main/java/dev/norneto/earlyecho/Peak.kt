/*
 * Pairs a position `at` with a `db` value as data.
 */
package dev.norneto.earlyecho

data class Peak(val at: Double, val db: Double)
