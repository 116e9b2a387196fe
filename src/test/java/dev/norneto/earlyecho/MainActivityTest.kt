package dev.norneto.earlyecho

import android.Manifest
import android.app.NotificationManager
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun startsThePageWithTheRunningSessionOnceTheMicrophoneIsGranted() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))

        val page = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("file:///android_asset/index.html", shadowOf(page).lastLoadedUrl)
        assertTrue(app.assets.open("index.html").reader().readText().contains("echo.snapshot()"))
        val bridge = shadowOf(page).getJavascriptInterface("echo") as Session
        assertSame(activity.session, bridge)
        assertEquals("search", JSONObject(bridge.snapshot()).getString("phase"))
        OtherPhone().use { other ->
            other.send("P", 7) // only a running Session answers
            assertEquals("7", other.receive("Q")[1])
        }
        controller.pause().stop().destroy()
    }

    @Test fun theAlarmIsANotification() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        activity.onAlarm(true)
        assertEquals(R.drawable.mark, notifications.allNotifications.single().smallIcon.resId)
        activity.onAlarm(false)
        assertEquals(0, notifications.allNotifications.size)
    }
}
