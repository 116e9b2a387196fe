/*
 * Bundles a time `t`, a `gap` value and an `ok` flag.
 */
package dev.norneto.earlyecho

data class Reading(val t: Long, val gap: Double, val ok: Boolean)
