package dev.norneto.earlyecho

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Plays this phone's chirp once every BUF samples, captures BUF samples a block and finds both
 * chirps in each block.
 */
class Audio(
    private val context: Context,
    private val own: Probe,
    private val other: Probe,
    private val onFrame: (Frame) -> Unit,
) {
    @Volatile var keepSound = false
    @Volatile var error: String? = null; private set

    // Once stopped, for good: a stop that comes before start leaves nothing running.
    @Volatile private var stopped = false
    private val pause = AtomicInteger(0)
    private val moved = AtomicBoolean(false)
    private val threads = ArrayList<Thread>()

    fun start() {
        threads += Thread(::play, "play")
        threads += Thread(::listen, "listen")
        threads.forEach { it.start() }
    }

    fun stop() {
        stopped = true
        threads.forEach { it.join(1000) }
    }

    /** Postpones the own chirp once by that many samples. */
    fun delay(samples: Int) { pause.addAndGet(samples) }

    /** The other chirp moved: its track forgets where it was. */
    fun otherMoved() { moved.set(true) }

    // Opens a device, retrying once a second while it can't be had; null once stopped.
    private fun <T> open(what: String, make: () -> T, ready: (T) -> Boolean, release: (T) -> Unit): T? {
        while (!stopped) {
            val device = try { make() } catch (_: Exception) { null }
            if (device != null && ready(device)) {
                error = null
                return device
            }
            device?.let(release)
            error = "The $what can't be used."
            Thread.sleep(1000)
        }
        return null
    }

    private fun play() {
        val bytes = BUF * 4
        val track = open("speaker", {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(SR.toInt())
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_FLOAT).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(2 * bytes)
                .build()
        }, { it.state == AudioTrack.STATE_INITIALIZED }, { it.release() }) ?: return
        val wave = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder())
        wave.asFloatBuffer().put(own.wave)
        val silence = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder())
        track.play()
        while (!stopped) {
            var wait = pause.getAndSet(0)
            while (wait > 0) {
                val n = minOf(wait, BUF)
                silence.clear()
                track.write(silence, n * 4, AudioTrack.WRITE_BLOCKING)
                wait -= n
            }
            wave.clear()
            track.write(wave, bytes, AudioTrack.WRITE_BLOCKING)
        }
        track.stop()
        track.release()
    }

    private fun listen() {
        val record = open("microphone", {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, SR.toInt(), AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT, 4 * BUF * 4,
            )
        }, { it.state == AudioRecord.STATE_INITIALIZED }, { it.release() }) ?: return
        val matcher = Matcher(own, other)
        val ownTrack = Track(own)
        val otherTrack = Track(other)
        val block = FloatArray(BUF)
        record.startRecording()
        while (!stopped) {
            var got = 0
            while (got < BUF && !stopped) {
                val n = record.read(block, got, BUF - got, AudioRecord.READ_BLOCKING)
                if (n < 0) break
                got += n
            }
            if (got < BUF) continue
            val t = SystemClock.elapsedRealtimeNanos()
            matcher.match(block)
            if (moved.getAndSet(false)) otherTrack.lose()
            val ownPeak = ownTrack.find(
                matcher.ownRe, matcher.ownIm, matcher.ownPower, matcher.ownFloor, matcher.ownRRe, matcher.ownRIm,
            )
            val otherPeak = otherTrack.find(
                matcher.otherRe, matcher.otherIm, matcher.otherPower, matcher.otherFloor,
                matcher.otherRRe, matcher.otherRIm, avoid = ownPeak?.at,
            )
            onFrame(Frame(t, ownPeak, otherPeak, ownTrack.steady && otherTrack.steady, if (keepSound) block.copyOf() else null))
        }
        record.stop()
        record.release()
    }
}
