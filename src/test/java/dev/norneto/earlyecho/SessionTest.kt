package dev.norneto.earlyecho

import android.content.Context
import android.media.AudioManager
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = ArrayList<Boolean>()
    private val session = Session(app) { alarms += it }
    private val other = OtherPhone()

    init {
        ShadowAudioTrack.addAudioDataListener { _, _, _ -> Thread.sleep(20) } // a speaker plays in real time
    }

    @After fun close() {
        session.stop()
        other.close()
        // The Session stops its Audio on a thread of its own: let it end before the next test.
        until { Thread.getAllStackTraces().keys.none { it.name == "play" || it.name == "listen" } }
    }

    private fun snapshot() = JSONObject(session.snapshot())

    private fun until(what: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!what()) {
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun pair() {
        other.send("H", OtherPhone.ID, "Other", "HIGH", 0)
        val hello = other.receive("H")
        assertEquals(listOf(session.name, "HIGH", "1"), hello.drop(2))
        until { snapshot().optString("peer") == "Other" }
    }

    @Test fun pairsAnswersClocksTakesMarksAndSeesTheOtherClose() {
        session.start()
        pair()
        assertTrue(snapshot().getBoolean("first"))
        other.send("P", 12345)
        assertEquals("12345", other.receive("Q")[1])
        other.send("M", 0, "lit")
        until { snapshot().getBoolean("lit") }
        assertEquals("lit", snapshot().getJSONArray("marks").getJSONArray(0).getString(1))
        session.mark("other")
        assertEquals("other", other.receive("M")[2])
        other.send("X", OtherPhone.ID)
        until { snapshot().isNull("peer") }
        assertEquals("Other closed Early Echo.", snapshot().getString("notice"))
        assertEquals("search", snapshot().getString("phase"))
    }

    @Test fun typedAddressGetsTheHelloAndALostPeerIsNoticed() {
        assertFalse(session.connectTo("[10.0.0"))
        session.start()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        assertTrue(session.connectTo(" 127.0.0.2 "))
        assertEquals("0", other.receive("H")[4]) // the broadcast doesn't reach 127.0.0.2: this came to the typed address
        pair()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7))
        until { snapshot().isNull("peer") }
        assertEquals("Lost Other. Looking for it again.", snapshot().getString("notice"))
    }

    @Test fun pageCallsReachTheOtherPhoneAndStay() {
        val volume = app.getSystemService(AudioManager::class.java)!!
        volume.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        session.start()
        pair()
        assertEquals(volume.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getStreamVolume(AudioManager.STREAM_MUSIC))
        session.relearn()
        other.receive("N")
        session.setSensitivity("LOW")
        session.setBand("LOW")
        other.receive("H", "LOW")
        val shown = snapshot()
        assertEquals(listOf("LOW", "LOW"), listOf(shown.getString("sensitivity"), shown.getString("band")))
        val prefs = app.getSharedPreferences("early-echo", Context.MODE_PRIVATE)
        assertEquals(listOf("LOW", "LOW"), listOf(prefs.getString("sensitivity", null), prefs.getString("band", null)))
        other.send("X", OtherPhone.ID)
        until { snapshot().isNull("peer") }
        assertEquals(3, volume.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun sendsReadingsAndSavesTheLogNotesAndSound() {
        Robolectric.setupContentProvider(Downloads::class.java, "media")
        val block = FloatArray(BUF)
        val own = Probe(Band.HIGH, true).wave
        val theirs = Probe(Band.HIGH, false).wave
        for (i in 0 until 640) { block[200 + i] += own[i]; block[1224 + i] += 0.5f * theirs[i] }
        var blocks = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
                    block.copyInto(data, offset, 0, size)
                    if (blocks++ < 60) ShadowSystemClock.advanceBy(Duration.ofNanos(42_666_667)) else Thread.sleep(20)
                    return size
                }
            }
        }
        assertEquals("Nothing to save yet.", session.save())
        session.setSound(true)
        session.start()
        pair()
        // The readings go to the other phone as time;gap;ok, and to the log.
        assertTrue(other.receive("G")[1].split(',').all { it.split(';').size == 3 })
        until { snapshot().getInt("rows") >= 10 }
        val answer = session.save()
        assertTrue(answer, answer.startsWith("Saved to Download/Early Echo: early-echo-") && answer.endsWith("-first"))
        val dir = File(app.filesDir, "Download/Early Echo")
        val base = answer.substringAfter(": ")
        val csv = File(dir, "$base.csv").readLines()
        assertTrue(csv[0].startsWith("seconds,own_gap_us,other_gap_us"))
        assertTrue(csv.size > 10)
        assertTrue(File(dir, "$base-notes.txt").readText().contains("This phone: ${session.name} (first phone, rising chirp)"))
        val wav = File(dir, "$base.wav").readBytes()
        assertEquals("RIFF", String(wav, 0, 4))
        assertTrue(wav.size > 44 + 2 * BUF * 10)
    }
}
