package dev.norneto.earlyecho

/** One captured block: when it was taken, both chirps found in it, and its samples while sound is kept. */
class Frame(val t: Long, val own: Peak?, val other: Peak?, val steady: Boolean, val sound: FloatArray?)
