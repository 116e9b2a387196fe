/*
 * Runs one phone's half of a two-phone acoustic test. It discovers and pairs with another phone
 * over Link, keeps the two clocks comparable, drives Audio, and feeds both phones' gap readings
 * into Watch to raise or clear an alarm. Three callers meet here: the 100 ms timer loop in tick,
 * Link's packet callback into onMessage, and Audio's frame callback into onFrame, plus the page
 * calling the JavaScript methods. One lock guards all mutable state, and running is volatile so
 * the timer loop can read it without the lock. Own readings leave through outbox, while the peer's
 * arrive in onMessage and are shifted by the measured clock offset before reaching Watch.
 */
package dev.norneto.earlyecho

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.webkit.JavascriptInterface
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.pow
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * One phone's side of the test. It finds the other phone on the network, pairs
 * with it, and watches the gap between the two phones' chirps.
 *
 * Time has to be comparable between the two phones, so the clocks ping each other
 * continuously and the offset from the fastest of the recent round trips wins.
 */
class Session(private val context: Context, private val onAlarm: (Boolean) -> Unit) {

    /**
     * SEARCH while unpaired; START once audio runs but Watch has not started; LEARN after Watch
     * has started; WATCH once Watch has learned. onFrame sets the last three from Watch on every
     * placed frame.
     */
    enum class Phase { SEARCH, START, LEARN, WATCH }

    /**
     * seen is the time of the last packet from this peer's address, and tick unpairs when it is
     * over six seconds old. Each hello from the same id replaces address, so a peer that changes
     * address stays paired.
     */
    private class Peer(val id: Long, val name: String, var address: InetAddress, var seen: Long)

    /**
     * Never zero. It drops this phone's own broadcast hellos, and compared with the peer's id it
     * decides which phone is first.
     */
    private val id = Random.nextLong(1, Long.MAX_VALUE)
    val name = deviceName(context)
    private val lock = Any()

    private val link = Link { message, from -> onMessage(message, from) }
    private val prefs = context.getSharedPreferences("early-echo", Context.MODE_PRIVATE)

    private var peer: Peer? = null
    private var pairedAt = 0L
    private var audio: Audio? = null
    private var phase = Phase.SEARCH
    private var placed = false

    /** Whether this phone produces the rising chirp. The other produces the falling. */
    private var first = true

    private var offset: Long? = null
    /**
     * Band and sensitivity come back from the preferences stored by setBand and setSensitivity.
     */
    private var band: Band = Band.valueOf(prefs.getString("band", "HIGH")!!)
    private val watch = Watch(Sensitivity.valueOf(prefs.getString("sensitivity", "NORMAL")!!))

    /**
     * Each entry is [round trip, offset] in nanoseconds from one Q reply; only the last 40 are
     * kept.
     */
    private val syncs = ArrayDeque<LongArray>()
    /**
     * Own readings as "t;gap;flag" strings, waiting for the next tick to send them together in one
     * G packet.
     */
    private val outbox = ArrayList<String>()
    /**
     * Each entry is [frame time in ns, shift in µs] for the dial.
     */
    private val trace = ArrayDeque<DoubleArray>()
    /**
     * Pairs of (time on this phone's clock, state), kept from the start of the current log.
     */
    private val marks = ArrayList<Pair<Long, String>>()

    /**
     * log holds the CSV text of the current file, logStart is its time zero and rows counts its
     * rows; save refuses while rows is zero.
     */
    private var log = StringBuilder()
    private var logStart = 0L
    private var rows = 0
    private var sound: SoundFile? = null
    private var keepSound = prefs.getBoolean("sound", false)

    /**
     * Smoothed levels, shown on screen and written into every CSV row.
     */
    private var ownDb = 0.0
    private var otherDb = 0.0
    /**
     * The last time each tone was heard; snapshot reports a tone as heard for 1.5 s after it.
     */
    private var heardOwnAt = 0L
    private var heardOtherAt = 0L
    /**
     * The latest non-null sum from a Watch row; distance is computed from it.
     */
    private var lastSum: Double? = null

    private var lit = false
    private var notFlame = false

    /**
     * The alarm state last passed to onAlarm, so the callback fires only on a change.
     */
    private var wasAlarm = false
    /**
     * heardFor counts frames in a row that hear both tones; deafFor counts frames in a row that
     * hear only the own tone. Both feed Place.decide.
     */
    private var heardFor = 0
    private var deafFor = 0
    private var lastMove = 0L
    private var lastPing = 0L
    private var lastHello = 0L
    private var lastPoint = 0L

    private var notice: String? = null
    private var noticeAt = 0L

    @Volatile private var running = false
    private var timer: Thread? = null

    /**
     * Monotonic nanoseconds since boot. Every timestamp here and in packets uses it, so times from
     * the two phones compare only after offset correction.
     */
    private fun now() = SystemClock.elapsedRealtimeNanos()

    /**
     * A second call does nothing while running. Link and a fresh log start under the lock, then
     * the timer thread calls tick every 100 ms until running turns false.
     */
    fun start() {
        synchronized(lock) {
            if (running) return
            running = true
            link.start()
            newLog(now())
        }
        timer = Thread({
            while (running) {
                tick()
                Thread.sleep(100)
            }
        }, "session").also { it.start() }
    }

    /**
     * The X packet makes the peer unpair at once instead of after six seconds of silence. The join
     * happens outside the lock because tick takes the same lock, and it gives up after 500 ms.
     */
    fun stop() {
        synchronized(lock) {
            if (!running) return
            running = false
            peer?.let { link.send(it.address, "X", id) }
            unpair()
        }
        timer?.join(500)
        link.stop()
        sound?.discard()
    }

    /**
     * Set by connectTo. While unpaired, hellos also go straight to this address as well as out by
     * broadcast.
     */
    private var typed: InetAddress? = null

    private fun tick() = synchronized(lock) {
        val now = now()
        val p = peer
        if (p == null) {
            // Nobody paired yet: call out once a second.
            if (now - lastHello > 1_000_000_000L) {
                lastHello = now
                link.shout("H", id, name, band, 0)
                typed?.let { link.send(it, "H", id, name, band, 0) }
            }
        } else {
            if (now - lastHello > 2_000_000_000L) {
                lastHello = now
                link.send(p.address, "H", id, name, band, 1)
            }

            // Clocks are pinged fast for the first seconds after pairing, then
            // every two seconds.
            val learning = now - pairedAt < 6_000_000_000L
            val every = if (learning) 250_000_000L else 2_000_000_000L
            if (now - lastPing > every) {
                lastPing = now
                // The ping carries our send time, and the Q reply echoes it so the round trip can
                // be timed.
                link.send(p.address, "P", now)
            }

            // Waiting readings go out with every tick.
            if (outbox.isNotEmpty()) {
                // Readings are joined with commas and their fields with semicolons, matching the
                // split in the G handler.
                link.send(p.address, "G", outbox.joinToString(","))
                outbox.clear()
            }

            // Any packet from the peer's address refreshes seen in onMessage, so this fires only
            // after six seconds of silence; hellos then go back to broadcast.
            if (now - p.seen > 6_000_000_000L) {
                notice("Lost ${p.name}. Looking for it again.")
                unpair()
            }
        }
    }

    /**
     * The first field is the packet type. A parse failure, such as a short packet, a bad number or
     * an unknown band name, lands in the catch below, skipping the rest of the handling and the
     * refresh of seen.
     */
    private fun onMessage(message: List<String>, from: InetAddress) {
        synchronized(lock) {
            if (!running) return@synchronized
            val now = now()
            val p = peer

            try {
                when (message[0]) {
                    "H" -> {
                        val peerId = message[1].toLong()
                        // Our own broadcast hello comes back to us; the matching id drops it.
                        if (peerId == id) return@synchronized
                        val theirBand = Band.valueOf(message[3])
                        // While unpaired, the first hello from any other id pairs at once and gets
                        // a direct reply, so the other side pairs even if it missed our broadcast.
                        // While paired, a hello from a third id has no effect.
                        if (p == null) {
                            pair(peerId, message[2], from, theirBand)
                            link.send(from, "H", id, name, band, 1)
                        } else if (p.id == peerId) {
                            p.seen = now
                            p.address = from
                            // The first phone picks the band; follow it.
                            if (!first && theirBand != band) {
                                band = theirBand
                                startAudio()
                            }
                        }
                    }
                    "X" -> if (p != null && message[1].toLong() == p.id) {
                        notice("${p.name} closed Early Echo.")
                        unpair()
                    }
                    "P" -> link.send(from, "Q", message[1], now, now())
                    "Q" -> {
                        // Example: t0 = 1000, the peer's clock is 500 ahead, each way takes 10 and
                        // 2 is spent there. Then t1 = 1510, t2 = 1512 and now = 1022, so the round
                        // trip is 1022 − 1000 − 2 = 20 and the offset is (510 + 490) / 2 = 500,
                        // the peer's clock minus ours. Uneven delays bias the offset by half their
                        // difference.
                        val t0 = message[1].toLong()
                        val t1 = message[2].toLong()
                        val t2 = message[3].toLong()
                        val roundTrip = now - t0 - (t2 - t1)
                        syncs.addLast(longArrayOf(roundTrip, (t1 - t0 + (t2 - now)) / 2))
                        while (syncs.size > 40) syncs.removeFirst()
                        // The fastest of the recent round trips gives the offset.
                        offset = syncs.minBy { it[0] }[1]
                    }
                    "G" -> {
                        // Their readings arrive on their clock; move them onto ours.
                        val o = offset ?: return@synchronized
                        // With no offset yet, the whole batch is dropped. Rows with fewer than
                        // three fields are skipped, and a flag of "1" marks a usable reading.
                        for (row in message[1].split(',')) {
                            val f = row.split(';')
                            if (f.size < 3) continue
                            watch.addPeer(Reading(f[0].toLong() - o, f[1].toDouble(), f[2] == "1"))
                        }
                    }
                    "M" -> {
                        // Before the clocks are synced, the peer's mark time is taken as is. The
                        // state then updates lit or notFlame just as a local tap would.
                        marks.add(message[1].toLong() - (offset ?: 0L) to message[2])
                        noteMark(message[2])
                    }
                    "R" -> {
                        // They shifted their timing: skip the readings around it.
                        audio?.otherMoved()
                        // On this clock the window runs from 0.2 s before to 1.5 s after the
                        // peer's move, the same window onFrame skips around its own moves.
                        watch.skip(
                            message[1].toLong() - (offset ?: 0L) - 200_000_000L,
                            message[1].toLong() - (offset ?: 0L) + 1_500_000_000L,
                        )
                    }
                    "N" -> relearnHere()
                }
                // A packet of any type from the current peer's address counts as a sign of life,
                // not only a hello.
                if (p != null && from == p.address) p.seen = now
            } catch (_: Exception) {
                // A malformed packet is not worth dying for.
            }
        }
    }

    /**
     * Called only from a hello while unpaired. With ids 5 and 9, phone 5 is first, and the second
     * phone adopts the first's band. Clock samples are cleared because they may belong to an
     * earlier peer, and a new log starts at pairing.
     */
    private fun pair(peerId: Long, peerName: String, address: InetAddress, theirBand: Band) {
        peer = Peer(peerId, peerName, address, now())
        // The phone with the lower id is the first: it makes the rising chirp.
        first = id < peerId
        if (!first) band = theirBand
        pairedAt = now()
        syncs.clear()
        offset = null
        newLog(now())
        startAudio()
    }

    /**
     * Clearing audio first makes onFrame ignore any frames the old Audio still delivers. The old
     * Audio is then stopped on its own thread, so the caller, which holds the lock, does not wait
     * for it. A raised alarm is lowered through onAlarm and the saved volume comes back.
     */
    private fun unpair() {
        peer = null
        phase = Phase.SEARCH
        offset = null
        syncs.clear()
        outbox.clear()
        val old = audio
        audio = null
        if (old != null) Thread { old.stop() }.start()
        watch.reset()
        if (wasAlarm) {
            wasAlarm = false
            onAlarm(false)
        }
        restoreVolume()
    }

    // -- Audio --------------------------------------------------------------

    private fun startAudio() {
        // Runs on pairing and on every band change. The callback passes its own Audio, so onFrame
        // can drop frames from a replaced one, and lateinit lets the lambda refer to fresh before
        // it is assigned. The old Audio is stopped before the new one starts, both on a background
        // thread. The first phone counts as placed at once; the second waits for Place.decide.
        val old = audio
        lateinit var fresh: Audio
        fresh = Audio(context, Probe(band, first), Probe(band, !first)) { frame -> onFrame(fresh, frame) }
        fresh.keepSound = keepSound
        audio = fresh
        Thread { old?.stop(); fresh.start() }.start()

        placed = first
        heardFor = 0
        deafFor = 0
        watch.reset()
        trace.clear()
        phase = Phase.START
        if (wasAlarm) {
            wasAlarm = false
            onAlarm(false)
        }
        loudest()
    }

    private fun onFrame(source: Audio, frame: Frame) {
        synchronized(lock) {
            if (source !== audio || !running) return@synchronized
            val own = frame.own
            val other = frame.other
            // Smoothing factor 0.2: a level of 10 dB followed by a 20 dB frame becomes 12 dB.
            if (own != null) ownDb += 0.2 * (own.db - ownDb)
            if (other != null) otherDb += 0.2 * (other.db - otherDb)

            // A tone counts as heard from 16 dB up.
            val ownOk = own != null && own.db >= Track.HEARD_DB
            val otherOk = other != null && other.db >= Track.HEARD_DB
            val now = now()
            if (ownOk) heardOwnAt = now
            if (otherOk) heardOtherAt = now
            heardFor = if (ownOk && otherOk) heardFor + 1 else 0
            deafFor = if (ownOk && !otherOk) deafFor + 1 else 0

            // Only the second phone places itself against the first.
            if (!first) {
                // A move shifts this phone's chirp by move.samples. The counters then restart,
                // readings near the move are skipped, and the peer gets an R packet so it skips
                // them too.
                val move = Place.decide(
                    placed, heardFor, deafFor, frame.t - lastMove,
                    own?.takeIf { ownOk }?.at, other?.takeIf { otherOk }?.at,
                )
                if (move != null) {
                    source.delay(move.samples)
                    if (move.places) placed = true
                    lastMove = frame.t
                    heardFor = 0
                    deafFor = 0
                    watch.skip(frame.t - 200_000_000L, frame.t + 1_500_000_000L)
                    peer?.let { link.send(it.address, "R", frame.t) }
                }
            }

            // Until this phone is placed, nothing is read, logged or sent to the peer.
            if (!placed) return@synchronized

            // Only a steady frame hearing both tones gives a usable gap.
            val usable = ownOk && otherOk && frame.steady
            // An unusable frame still yields a reading, flagged 0 with a zero gap, so Watch and
            // the peer get one reading per frame.
            val gap = if (usable) wrapP(other!!.at - own!!.at) else 0.0
            val reading = Reading(frame.t, gap, usable)
            watch.addOwn(reading)
            // Locale.ROOT keeps a dot as the decimal mark, because a comma separates the readings
            // in a G packet.
            outbox.add("%d;%.4f;%d".format(Locale.ROOT, reading.t, reading.gap, if (usable) 1 else 0))

            frame.sound?.let { sound?.write(it) }

            // Watch may return any number of rows for a frame, and each one becomes a CSV row.
            for (row in watch.step(frame.t)) {
                row.sumUs?.let { lastSum = it }
                logRow(row)
            }

            // The dial traces the shift four times a second, for the last seventy seconds.
            watch.shiftUs?.let { shift ->
                if (watch.startedAt != null && frame.t - lastPoint >= 250_000_000L) {
                    lastPoint = frame.t
                    trace.addLast(doubleArrayOf(frame.t.toDouble(), shift))
                    // Points older than 70 s are dropped from the front; snapshot shows only the
                    // last 60 s.
                    while (trace.size > 0 && frame.t - trace.first()[0] > 70_000_000_000.0) trace.removeFirst()
                }
            }

            phase = when {
                watch.learnedAt != null -> Phase.WATCH
                watch.startedAt != null -> Phase.LEARN
                else -> Phase.START
            }

            if (watch.alarm != wasAlarm) {
                wasAlarm = watch.alarm
                onAlarm(wasAlarm)
            }
        }
    }

    // -- Log ----------------------------------------------------------------

    private fun fmt(v: Double?, digits: Int = 3): String =
        if (v == null) "" else "%.${digits}f".format(Locale.ROOT, v)

    /**
     * The thirteen fields follow the header in newLog. Time is seconds since logStart with three
     * decimals, and missing values are left empty. The flame flags and the levels are this phone's
     * current values, not part of the Watch row.
     */
    private fun logRow(r: Row) {
        val s = "%.3f".format(Locale.ROOT, (r.t - logStart) / 1e9)
        log.append(s).append(',')
            .append(fmt(r.gapUs)).append(',')
            .append(fmt(r.peerGapUs)).append(',')
            .append(fmt(r.sumUs)).append(',')
            .append(fmt(r.smoothUs)).append(',')
            .append(fmt(r.baseUs)).append(',')
            .append(fmt(r.shiftUs)).append(',')
            .append(fmt(r.thresholdUs)).append(',')
            .append(if (r.alarm) 1 else 0).append(',')
            .append(if (lit) 1 else 0).append(',')
            .append(if (notFlame) 1 else 0).append(',')
            .append(fmt(ownDb, 1)).append(',')
            .append(fmt(otherDb, 1))
            .append('\n')
        rows++
    }

    /**
     * The mark list restarts, but a flame or not-flame state that is still on is marked again at
     * the start, so the new file shows it. Unsaved sound is discarded, and a new sound file begins
     * when sound is kept.
     */
    private fun newLog(at: Long) {
        logStart = at
        log = StringBuilder("seconds,own_gap_us,other_gap_us,sum_us,smooth_us,baseline_us,shift_us,threshold_us,alarm,flame_lit,not_flame,own_db,other_db\n")
        rows = 0
        marks.clear()
        if (lit) marks.add(at to "lit")
        if (notFlame) marks.add(at to "other")
        sound?.discard()
        sound = if (keepSound) SoundFile(context.cacheDir) else null
    }

    /**
     * snapshot shows the notice and drops it six seconds after it was set.
     */
    private fun notice(text: String) {
        notice = text
        noticeAt = now()
    }

    // -- Actions ------------------------------------------------------------

    @JavascriptInterface
    fun mark(state: String) {
        // The tap is recorded at this phone's time, and the same time goes out with M; the peer
        // subtracts its offset to place the mark on its own clock.
        synchronized(lock) {
            val t = now()
            marks.add(t to state)
            noteMark(state)
            peer?.let { link.send(it.address, "M", t, state) }
        }
    }

    /**
     * Only the four known states change the flags. Any other state is still kept in marks and
     * appears under its raw name in the notes.
     */
    private fun noteMark(state: String) {
        when (state) {
            "lit" -> lit = true
            "out" -> lit = false
            "other" -> notFlame = true
            "other-end" -> notFlame = false
        }
    }

    /**
     * The peer handles N by calling relearnHere without replying, so the request does not bounce
     * back.
     */
    @JavascriptInterface
    fun relearn() {
        synchronized(lock) {
            relearnHere()
            peer?.let { link.send(it.address, "N") }
        }
    }

    /**
     * SEARCH and START stay as they are, and the next placed frame sets phase from Watch again.
     */
    private fun relearnHere() {
        watch.relearn()
        trace.clear()
        if (wasAlarm) {
            wasAlarm = false
            onAlarm(false)
        }
        if (phase == Phase.WATCH || phase == Phase.LEARN) phase = Phase.LEARN
    }

    /**
     * The new sensitivity is applied to the current thresholds and stored for later sessions.
     */
    @JavascriptInterface
    fun setSensitivity(s: String) = synchronized(lock) {
        watch.sensitivity = Sensitivity.valueOf(s)
        watch.rethreshold()
        prefs.edit().putString("sensitivity", s).apply()
    }

    /**
     * On the second phone this does nothing. While paired, the new band goes out in a hello, which
     * makes the second phone follow and restart its audio, and this phone restarts its own. While
     * unpaired, the band is only stored.
     */
    @JavascriptInterface
    fun setBand(b: String) {
        synchronized(lock) {
            val v = Band.valueOf(b)
            if (first && v != band) {
                band = v
                prefs.edit().putString("band", b).apply()
                peer?.let {
                    link.send(it.address, "H", id, name, band, 1)
                    startAudio()
                }
            }
        }
    }

    /**
     * Turning sound on starts a file if none exists; turning it off discards what has been
     * recorded so far.
     */
    @JavascriptInterface
    fun setSound(on: Boolean) = synchronized(lock) {
        keepSound = on
        prefs.edit().putBoolean("sound", on).apply()
        audio?.keepSound = on
        if (on && sound == null) sound = SoundFile(context.cacheDir)
        if (!on) {
            sound?.discard()
            sound = null
        }
    }

    /** For a router that stops two phones seeing each other with broadcasts. */
    @JavascriptInterface
    fun connectTo(address: String): Boolean {
        // The name is resolved before the lock is taken. Resetting lastHello to 0 makes the next
        // tick send a hello at once.
        val a = try {
            InetAddress.getByName(address.trim())
        } catch (_: Exception) {
            return false
        }
        synchronized(lock) {
            typed = a
            lastHello = 0
        }
        return true
    }

    /**
     * The log, notes and sound are taken under the lock and a fresh log starts; the files are
     * written outside the lock.
     */
    @JavascriptInterface
    fun save(): String {
        val csv: String
        val stamp: String
        val notes: String
        val wav: SoundFile?
        synchronized(lock) {
            if (rows == 0) return "Nothing to save yet."
            csv = log.toString()
            stamp = SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.ROOT).format(Date())
            notes = notes()
            wav = sound
            // sound is cleared before newLog runs, so newLog does not discard the file being
            // saved.
            sound = null
            newLog(now())
        }
        return try {
            // Names carry a time stamp and the phone's role, so the two phones' files from one
            // test can be told apart.
            val base = "early-echo-$stamp-${if (first) "first" else "second"}"
            Saver.text(context, "$base.csv", "text/csv", csv)
            Saver.text(context, "$base-notes.txt", "text/plain", notes)
            if (wav != null) Saver.sound(context, "$base.wav", wav)
            synchronized(lock) {
                // A sound file is created only when recording is on and none exists.
                if (keepSound && sound == null) sound = SoundFile(context.cacheDir)
            }
            "Saved to Download/Early Echo: $base"
        } catch (e: Exception) {
            // On failure the captured sound is discarded; the CSV text has already been replaced
            // by the new log.
            wav?.discard()
            "Couldn't save (${e.message})."
        }
    }

    /**
     * Mark times are seconds from the file's start, and mark states are shown through MARKS when
     * they are known.
     */
    private fun notes(): String {
        val p = peer
        return buildString {
            appendLine("Early Echo test, saved ${Date()}")
            appendLine("This phone: $name (${if (first) "first phone, rising chirp" else "second phone, falling chirp"})")
            appendLine("Other phone: ${p?.name ?: "none"}")
            appendLine("Pitch: ${band.label} (${band.lo.toInt()} to ${band.hi.toInt()} Hz), chirp 13 ms every 42.666666666666664 ms")
            appendLine("Sensitivity: ${watch.sensitivity.label}")
            appendLine("Room's own wobble: ${watch.noiseUs?.let { "%.2f µs".format(Locale.ROOT, it) } ?: "not learned"}")
            appendLine("Alarm at: ${watch.thresholdUs?.let { "%.2f µs".format(Locale.ROOT, it) } ?: "not set"}")
            // With a last sum of 1000 µs, distance gives (0.001 + 0.0006) × 343.4 / 2 ≈ 0.275 m.
            // The distance stays unknown until Watch has produced a sum.
            appendLine("Phones about ${distance()?.let { "%.2f m".format(Locale.ROOT, it) } ?: "unknown"} apart")
            appendLine("Marks (seconds from the start of the file):")
            for ((t, state) in marks) {
                val secs = (t - logStart) / 1e9
                appendLine("  %.1f  %s".format(Locale.ROOT, secs, MARKS[state] ?: state))
            }
            appendLine()
            appendLine("Columns: own_gap_us and other_gap_us are each phone's gap from its own chirp to the other's. sum_us is their sum: the")
            appendLine("trip both ways minus each phone's speaker-to-microphone path. shift_us is how much earlier than the baseline the sound")
            appendLine("is arriving (positive means hotter or faster air on the line). alarm is 1 while the alarm is on. flame_lit is 1")
            appendLine("between the Flame lit and Flame out taps, not_flame between the Not a flame and It stopped taps.")
        }
    }

    /** The last sum plus both phones' own paths, as one way at 343.4 m/s. */
    private fun distance(): Double? = lastSum?.let { (it * 1e-6 + 2 * SELF) * 343.4 / 2.0 }

    // -- Report to the screen ----------------------------------------------

    @JavascriptInterface
    fun snapshot(): String = synchronized(lock) {
        // Times in trace and marks are seconds relative to the latest trace point, so they are
        // zero or negative.
        val now = now()
        val p = peer
        if (notice != null && now - noticeAt > 6_000_000_000L) notice = null

        JSONObject().apply {
            put("phase", phase.name.lowercase(Locale.ROOT))
            put("me", name)
            // Looked up rarely: listing the interfaces is not free.
            if (now - addressesAt > 3_000_000_000L) {
                addressesNow = Link.addresses()
                addressesAt = now
            }
            put("addresses", JSONArray(addressesNow))
            put("first", first)
            put("peer", p?.name ?: JSONObject.NULL)
            put("band", band.name)
            put("sensitivity", watch.sensitivity.name)
            put("sound", keepSound)
            put("ownDb", n(ownDb))
            put("otherDb", n(otherDb))
            // A tone counts as heard for 1.5 s after the last frame that heard it.
            put("hearOwn", now - heardOwnAt < 1_500_000_000L)
            put("hearOther", now - heardOtherAt < 1_500_000_000L)
            put("clocks", offset != null)
            put("distance", n(distance()))

            // Watch timings are measured against the latest trace point's time, a frame time,
            // rather than against now.
            put("learnLeft", n(watch.learnLeft(lastFrameTime())))
            put("shift", n(watch.shiftUs))
            put("threshold", n(watch.thresholdUs))
            put("noise", n(watch.noiseUs))
            put("alarm", watch.alarm)
            put("alarmFor", n(watch.alarmSince?.let { (lastFrameTime() - it) / 1e9 }))

            put("lit", lit)
            put("other", notFlame)

            val reference = lastFrameTime()
            val tr = JSONArray()
            for (point in trace) {
                // Only points within 60 s of the reference and with a finite shift are sent, with
                // times rounded to hundredths of a second.
                if (reference - point[0] <= 60e9 && point[1].isFinite()) {
                    tr.put(JSONArray().put(round((point[0] - reference) / 1e9, 2)).put(round(point[1], 3)))
                }
            }
            put("trace", tr)

            val ms = JSONArray()
            for ((t, state) in marks) {
                if (reference - t <= 60e9) {
                    ms.put(JSONArray().put(round((t - reference) / 1e9, 2)).put(state))
                }
            }
            put("marks", ms)

            put("seconds", (now - logStart) / 1e9)
            put("rows", rows)
            put("notice", notice ?: JSONObject.NULL)
            put("error", audio?.error ?: JSONObject.NULL)
        }.toString()
    }

    /**
     * Cache for Link.addresses, refreshed at most once every three seconds by snapshot.
     */
    private var addressesAt = 0L
    private var addressesNow: List<String> = emptyList()

    /**
     * The time of the latest trace point stands in for the latest frame time; with an empty trace
     * it is now.
     */
    private fun lastFrameTime(): Long = trace.lastOrNull()?.get(0)?.toLong() ?: now()

    /**
     * Example: round(1.23456, 2) scales to 123.456, rounds to 123 and returns 1.23.
     */
    private fun round(v: Double, digits: Int): Double {
        val m = 10.0.pow(digits)
        return Math.round(v * m) / m
    }

    /**
     * JSONObject rejects NaN and infinite numbers, so these values, like null, become JSON null.
     */
    private fun n(v: Double?): Any = if (v == null || !v.isFinite()) JSONObject.NULL else v

    // -- Volume -------------------------------------------------------------

    private var savedVolume: Int? = null

    /** Turns the media volume all the way up, remembering the level it had first. */
    private fun loudest() {
        // The volume is saved only when none is saved yet, so repeated audio restarts keep the
        // level from before the first one. Failures from the audio service are ignored.
        val audioManager = context.getSystemService(AudioManager::class.java)
        try {
            if (savedVolume == null) savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0,
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Does nothing unless loudest saved a level. Clearing the saved level lets the next pairing
     * save it anew.
     */
    private fun restoreVolume() {
        val v = savedVolume ?: return
        savedVolume = null
        try {
            context.getSystemService(AudioManager::class.java)
                .setStreamVolume(AudioManager.STREAM_MUSIC, v, 0)
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * Each phone's own speaker-to-microphone time; distance adds it once for each phone.
         */
        const val SELF = 0.0003 // seconds

        /**
         * Readable labels for mark states in the notes file.
         */
        private val MARKS = mapOf(
            "lit" to "flame lit",
            "out" to "flame out",
            "other" to "not a flame, starts",
            "other-end" to "not a flame, stopped",
        )

        /**
         * Prefers the global device name, falling back to the model when that name is missing,
         * blank or unreadable, and keeps at most 40 characters.
         */
        fun deviceName(context: Context): String {
            val g = try {
                Settings.Global.getString(context.contentResolver, "device_name")
            } catch (_: Exception) {
                null
            }
            val raw = if (!g.isNullOrBlank()) g else Build.MODEL
            // Names travel inside packet fields, so nothing may break the framing in them.
            return raw.replace(Regex("""[|,;]"""), " ").take(40)
        }
    }
}
