package dev.norneto.earlyecho

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    @Test fun findsBothChirpsAndPlaysItsOwnLater() {
        val own = Probe(Band.HIGH, false)
        val other = Probe(Band.HIGH, true)
        val block = FloatArray(BUF)
        for (i in 0 until 640) { block[300 + i] += own.wave[i]; block[(1500 + i) % BUF] += 0.5f * other.wave[i] }
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
                    block.copyInto(data, offset, 0, size)
                    Thread.sleep(5)
                    return size
                }
            }
        }
        val played = LinkedBlockingQueue<Float>()
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
            val floats = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer()
            while (floats.hasRemaining()) played.put(floats.get())
            Thread.sleep(5)
        }
        val frames = LinkedBlockingQueue<Frame>()
        val audio = Audio(RuntimeEnvironment.getApplication(), own, other) { frames.put(it) }
        audio.start()
        val frame = frames.poll(5, TimeUnit.SECONDS)!!
        assertEquals(300.0, frame.own!!.at, 0.1)
        assertEquals(1500.0, frame.other!!.at, 0.1)
        assertNull(frame.sound)
        audio.keepSound = true
        frames.clear()
        assertNotNull(frames.poll(5, TimeUnit.SECONDS)!!.sound)

        while (played.size < 3 * BUF) Thread.sleep(5)
        audio.delay(100)
        // Where each chirp starts in what was played: a period apart, but the one after the delay.
        val starts = ArrayList<Int>()
        var i = 0
        var last = 0f
        while (starts.size < 40) {
            val v = played.poll(5, TimeUnit.SECONDS)!!
            if (last == 0f && v == own.wave[1]) starts += i
            last = v
            i++
        }
        audio.stop()
        assertNull(audio.error)
        val gaps = starts.zipWithNext { a, b -> b - a }
        assertEquals(listOf(BUF + 100), gaps.filter { it != BUF })
    }
}
