/*
 * One record of gap values plus an alarm flag; the nullable fields may be absent.
 */
package dev.norneto.earlyecho

data class Row(
    val t: Long,
    val gapUs: Double,
    val peerGapUs: Double?,
    val sumUs: Double?,
    val smoothUs: Double?,
    val baseUs: Double?,
    val shiftUs: Double?,
    val thresholdUs: Double?,
    val alarm: Boolean,
)
