/*
 * Writes float audio frames into a temporary mono 16-bit PCM WAV file, leaving a blank 44-byte
 * header that finish fills in once the sample count is known. Call write repeatedly, then finish
 * or discard; both close the file.
 */
package dev.norneto.earlyecho

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SoundFile(dir: File) {
    private val file = File.createTempFile("echo", ".wav", dir)
    private val out = RandomAccessFile(file, "rw")
    private var samples = 0L
    private val bytes = ByteArray(4096)

    init { out.write(ByteArray(44)) }

    fun write(frame: FloatArray) {
        // Stops taking frames once more than SR*3600 samples (an hour at rate SR) are written.
        if (samples > SR.toLong() * 3600) return
        for (i in frame.indices) {
            // Clamps, then scales, so 0.5 becomes 16383, stored low byte first.
            val v = (frame[i].coerceIn(-1f, 1f) * 32767f).toInt()
            bytes[i * 2] = v.toByte()
            bytes[i * 2 + 1] = (v shr 8).toByte()
        }
        out.write(bytes, 0, frame.size * 2)
        samples += frame.size
    }

    fun finish(): File {
        val data = samples * 2
        out.seek(0)
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // Declares one channel, byte rate SR*2 and block align 2, matching the two bytes per
        // sample that write stores.
        h.put("RIFF".toByteArray()).putInt((36 + data).toInt()).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SR.toInt()).putInt(SR.toInt() * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.toInt())
        out.write(h.array())
        out.close()
        return file
    }

    fun discard() {
        try { out.close() } catch (e: Exception) {}
        file.delete()
    }
}
