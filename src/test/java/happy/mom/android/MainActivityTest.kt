package happy.mom.android

import android.view.ViewGroup
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.setupActivity(MainActivity::class.java)

    /** Plays Dart: sends a call on a channel and gives what the handler answered. */
    private fun call(channel: String, method: String, arguments: Any? = null): Any? {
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
        assertEquals(2, content.childCount)
        assertNull(call("splash_theme", "setSplashTheme", mapOf("isDark" to true)))
        assertEquals(2, content.childCount)
        call("splash_theme", "dismissSplashOverlay")
        call("splash_theme", "dismissSplashOverlay")
        assertEquals(1, content.childCount)
        assertEquals("notImplemented", call("splash_theme", "other"))
    }
}
