package dev.norneto.earlyecho

import kotlin.math.PI
import kotlin.math.floor

/** Samples in one block, and between two chirps of one phone. */
const val BUF = 2048

/** Samples per second. */
const val SR = 48000.0

/** A position in samples, wrapped into 0 until BUF. */
fun wrapP(x: Double): Double = x - BUF * floor(x / BUF)

/** A distance in samples, wrapped into -BUF / 2 until BUF / 2. */
fun wrapHalf(x: Double): Double = wrapP(x + BUF / 2) - BUF / 2

/** An angle, wrapped into -pi until pi. */
fun turn(a: Double): Double = a - 2 * PI * floor((a + PI) / (2 * PI))
