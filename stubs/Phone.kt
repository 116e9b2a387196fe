// Stand-in for a phone: starts MainActivity under Robolectric as a phone would, with the microphone
// and notifications granted, the device name from earlyecho.name, the speaker and microphone in the
// Room at earlyecho.room, and Downloads under earlyecho.home. It keeps SystemClock in step with real
// time, prints the snapshot once a second and each notification, takes the page's calls as typed lines
// ("mark lit", "setSound true", "connectTo 10.0.0.2", "save") and closes after earlyecho.seconds.
package dev.norneto.earlyecho

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        Settings.Global.putString(app.contentResolver, "device_name", System.getProperty("earlyecho.name", "Phone"))
        Robolectric.setupContentProvider(Downloads::class.java, "media")
        Room(File(System.getProperty("earlyecho.room", "room")).apply { mkdirs() }, System.getProperty("earlyecho.name", "Phone")).join()

        val lines = LinkedBlockingQueue<String>()
        Thread { generateSequence(::readLine).forEach(lines::put) }.apply { isDaemon = true }.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val page = activity.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val bridge = shadowOf(page).getJavascriptInterface("echo")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        var shown = emptyList<String>()

        val seconds = System.getProperty("earlyecho.seconds", "120").toLong()
        val start = System.nanoTime()
        val clock = SystemClock.elapsedRealtimeNanos()
        var printed = 0L
        while (System.nanoTime() - start < seconds * 1_000_000_000L) {
            Thread.sleep(10)
            val behind = System.nanoTime() - start - (SystemClock.elapsedRealtimeNanos() - clock)
            if (behind > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(behind))
            lines.poll()?.let { println("> $it\n${call(bridge, it)}") }
            val now = notifications.allNotifications.map {
                "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
            }
            if (now != shown) println("notification: ${now.joinToString().ifEmpty { "none" }}")
            shown = now
            if (System.nanoTime() - printed > 1_000_000_000L) {
                printed = System.nanoTime()
                println(call(bridge, "snapshot"))
            }
            System.out.flush()
        }
        activity.pause().stop().destroy()
        println("closed")
    }

    // One of the page's calls, as the page makes it through the bridge.
    private fun call(bridge: Any, line: String): Any? {
        val words = line.trim().split(Regex("\\s+"), limit = 2)
        val method = bridge.javaClass.methods.firstOrNull {
            it.name == words[0] && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: return "no such call: ${words[0]}"
        return try {
            // Unlike WebView, which converts a JavaScript number for an int, long or double
            // parameter, this gives every parameter other than a Boolean the line's second word as
            // a String, the same word for each.
            val args: List<Any> = method.parameterTypes.map { if (it == Boolean::class.javaPrimitiveType) words[1].toBoolean() else words[1] }
            // WebView runs a JavascriptInterface method on a background thread of its own, but
            // here it runs on the test thread, between idles of the main looper.
            method.invoke(bridge, *args.toTypedArray()) ?: "done"
        } catch (e: Exception) {
            "failed: ${e.cause ?: e}"
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(Phone::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
