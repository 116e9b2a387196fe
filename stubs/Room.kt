// Stand-in for a phone's speaker and microphone and for the air between phones. What this phone's
// AudioTrack plays is laid on a timeline (the wall clock at 48 kHz) in <room>/<name>.air, a ring
// that the other phone's process maps too. The microphone hears this phone's own ring after a fixed
// SELF_US path and every other ring in the folder after the air path, read in microseconds from
// <room>/air on every block (fractional delays through a windowed sinc), with a little noise; it
// gives its samples at real-time pace, LATENCY samples behind the clock so the others' rings are written.
package dev.norneto.earlyecho

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.random.Random
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

class Room(private val dir: File, private val name: String) {
    private val mine = map(File(dir, "$name.air"))
    private val others = HashMap<String, MappedByteBuffer>()
    private val speaker = LinkedBlockingQueue<FloatArray>(2)
    private var playing: FloatArray? = null
    private var played = 0
    private var clock = 0L
    private val lock = Any()

    fun join() {
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
            val floats = FloatArray(bytes.size / 4)
            ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer().get(floats)
            speaker.put(floats) // blocks as a full AudioTrack buffer would
        }
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * The blocking flag is ignored: unlike AudioRecord, whose non-blocking read
                 * returns at once with only what is ready, this always waits until the wall clock
                 * has passed the whole block and then returns the full size.
                 */
                override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
                    synchronized(lock) { hear(data, offset, size) }
                    return size
                }
            }
        }
    }

    private fun hear(data: FloatArray, offset: Int, size: Int) {
        if (clock == 0L) clock = wall()
        while (wall() < clock + size) Thread.sleep(2)
        for (i in 0 until size) mine.putFloat(HEAD + 4 * (((clock + i) and MASK).toInt()), next())
        mine.putLong(0, clock + size - 1)
        val air = try { File(dir, "air").readText().trim().toDouble() } catch (_: Exception) { 0.0 } * SR / 1e6
        val rings = dir.listFiles { f -> f.name.endsWith(".air") && f.name != "$name.air" }.orEmpty()
            .map { f -> others.getOrPut(f.name) { map(f) } }
        val start = clock - LATENCY
        for (i in 0 until size) {
            val u = (start + i).toDouble()
            var v = at(mine, u - SELF_US * SR / 1e6) + Random.nextDouble(-NOISE, NOISE)
            for (ring in rings) v += 0.5 * at(ring, u - air)
            data[offset + i] = v.toFloat()
        }
        clock += size
    }

    // The speaker's next sample; silence when nothing was written.
    private fun next(): Float {
        val p = playing
        if (p == null || played == p.size) {
            playing = speaker.poll() ?: return 0f
            played = 0
        }
        return playing!![played++]
    }

    // One ring's sound at a fractional sample time; silence where it holds nothing from then.
    private fun at(ring: MappedByteBuffer, x: Double): Double {
        val latest = ring.getLong(0)
        val k0 = floor(x).toLong()
        var sum = 0.0
        for (k in k0 - TAPS + 1..k0 + TAPS) {
            if (k > latest || k <= latest - MASK + 2 * BUF) continue
            val d = x - k
            val sinc = if (d == 0.0) 1.0 else sin(PI * d) / (PI * d)
            sum += ring.getFloat(HEAD + 4 * ((k and MASK).toInt())) * sinc * 0.5 * (1 + cos(PI * d / (TAPS + 1)))
        }
        return sum
    }

    private fun map(f: File): MappedByteBuffer = RandomAccessFile(f, "rw").use {
        if (it.length() < HEAD + 4L * (MASK + 1)) it.setLength(HEAD + 4L * (MASK + 1))
        it.channel.map(FileChannel.MapMode.READ_WRITE, 0, HEAD + 4L * (MASK + 1)).order(ByteOrder.LITTLE_ENDIAN) as MappedByteBuffer
    }

    private fun wall(): Long = Instant.now().let { it.epochSecond * SR.toLong() + it.nano * SR.toLong() / 1_000_000_000L }

    companion object {
        const val SELF_US = 300.0
        const val LATENCY = 2 * BUF + 512L
        const val NOISE = 0.01
        const val TAPS = 16
        const val HEAD = 8
        const val MASK = (1L shl 16) - 1
    }
}
