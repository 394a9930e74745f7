/*
 * Robolectric tests of MainActivity's platform channels and of what the manifest declares. Each
 * test gets a freshly set-up activity. call stands in for Dart: it pushes a MethodCall through
 * callFromDart on the engine's binary messenger and returns what the handler answered. Messages
 * going the other way are read from sentToDart. The tests cover the splash-overlay channel, VPN
 * detection, screenshot capture and the MediaStore screenshot watcher, and the activity, receivers
 * and service the manifest resolves.
 */
package happy.mom.android

import android.content.ContentValues
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import java.io.ByteArrayInputStream
import java.time.Duration
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.setupActivity(MainActivity::class.java)

    /** Plays Dart: sends a call on a channel and gives what the handler answered. */
    private fun call(channel: String, method: String, arguments: Any? = null): Any? {
        // The marker survives only when the handler answers notImplemented, because that callback
        // leaves it unchanged. success overwrites it, even with null. The answer is read as soon
        // as callFromDart returns, so the handler must answer synchronously.
        var answer: Any? = "notImplemented"
        activity.flutterEngine.dartExecutor.binaryMessenger.callFromDart(
            channel, MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun notImplemented() {}
            })
        return answer
    }

    @Test
    fun splashOverlayIsShownUntilDartDismissesIt() {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Right after setup the content view holds two children, the FlutterView and the overlay.
        assertEquals(2, content.childCount)
        // setSplashTheme answers null and leaves the overlay up.
        assertNull(call("splash_theme", "setSplashTheme", mapOf("isDark" to true)))
        assertEquals(2, content.childCount)
        // A second dismiss finds no overlay and removes nothing more, so one child remains.
        call("splash_theme", "dismissSplashOverlay")
        call("splash_theme", "dismissSplashOverlay")
        assertEquals(1, content.childCount)
        // Unknown methods on this channel answer notImplemented, so call returns its marker.
        assertEquals("notImplemented", call("splash_theme", "other"))
    }

    @Test
    fun vpnIsReportedOnlyWhenANetworkUsesVpnTransport() {
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // With no networks known, isVpnActive answers false.
        connectivity.clearAllNetworks()
        assertEquals(false, call("support_diagnostics", "isVpnActive"))
        // A network whose NetworkInfo type is TYPE_VPN still reports false while its capabilities
        // lack TRANSPORT_VPN. Only the transport flag turns the answer true.
        val vpn = ShadowNetwork.newInstance(7)
        connectivity.addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        connectivity.setNetworkCapabilities(vpn, capabilities)
        assertEquals(false, call("support_diagnostics", "isVpnActive"))
        // The flag is added to the capabilities object already registered for the network, and the
        // next query sees it without a second setNetworkCapabilities.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        assertEquals(true, call("support_diagnostics", "isVpnActive"))
        assertEquals("notImplemented", call("support_diagnostics", "other"))
    }

    @Test
    fun screenshotsAreCapturedAndMediaStoreScreenshotsSentToDart() {
        // captureScreenshot answers with image bytes. Only the first four are checked, against the
        // PNG file signature.
        val png = call("referral_screenshot", "captureScreenshot") as ByteArray
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))

        // sent is read again after later notifications and grows from 1 to 2, so it reflects
        // messages sent after this line.
        val sent = activity.flutterEngine.dartExecutor.binaryMessenger.sentToDart("referral_screenshot")
        val resolver = shadowOf(activity.contentResolver)
        val media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Inserts a MediaStore row with a display name and relative path and returns its URI.
        fun insert(name: String, folder: String) = activity.contentResolver.insert(media, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
        })!!
        // One camera photo and one file in the screenshots folder. Only the screenshot gets
        // content registered, and those three bytes are what must reach Dart.
        val photo = insert("IMG_2.jpg", "DCIM/Camera/")
        val shot = insert("Screenshot_1.png", "Pictures/Screenshots/")
        resolver.registerInputStream(shot, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        activity.contentResolver.notifyChange(photo, null)
        activity.contentResolver.notifyChange(shot, null)
        activity.contentResolver.notifyChange(shot, null)
        // Nothing is sent at 149 ms. At 150 ms exactly one onScreenshot arrives. So the photo
        // change and the repeated screenshot change, three notifications in all, give a single
        // event after a 150 ms wait on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(149))
        assertTrue(sent.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf("onScreenshot"), sent.map { it.method })
        assertArrayEquals(byteArrayOf(1, 2, 3), sent[0].arguments as ByteArray)

        // idleFor moves only the looper clock. This waits a second of wall-clock time before the
        // stop/start checks.
        Thread.sleep(1_000)
        // stopListening answers null, and a later screenshot change sends nothing even a second
        // on. After startListening the same URI sends a second event.
        assertNull(call("referral_screenshot", "stopListening"))
        activity.contentResolver.notifyChange(shot, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, sent.size)
        assertNull(call("referral_screenshot", "startListening"))
        activity.contentResolver.notifyChange(shot, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, sent.size)
    }

    @Test
    fun manifestStartsTheApplicationLauncherActivityAndWidgetReceivers() {
        assertTrue(RuntimeEnvironment.getApplication() is FlutterApplication)
        val packages = activity.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.packageName)
        assertEquals(MainActivity::class.java.name, packages.resolveActivity(launcher, 0)!!.activityInfo.name)
        // A VIEW intent for the app's own link scheme resolves to MainActivity, so the manifest
        // has a matching deep-link filter.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("sprouty://sprouty/trackers?tracker=sleeping"))
        assertEquals(MainActivity::class.java.name, packages.resolveActivity(link, 0)!!.activityInfo.name)
        // Comparing sets ignores order, but a third widget receiver would still fail the check.
        val widgets = packages.queryBroadcastReceivers(Intent("android.appwidget.action.APPWIDGET_UPDATE"), 0)
        assertEquals(setOf(TimerWidget::class.java.name, TrackersHistoryWidget::class.java.name),
            widgets.map { it.activityInfo.name }.toSet())
        // An explicit class name resolves only if the service is declared in the manifest.
        assertEquals(TrackersHistoryWidgetService::class.java.name,
            packages.resolveService(Intent().setClassName(activity, TrackersHistoryWidgetService::class.java.name), 0)!!.serviceInfo.name)
    }
}
