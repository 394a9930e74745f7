/*
 * Window set-up that MainActivity applies after every resume: the window draws the system bar
 * backgrounds, so the edge-to-edge content set in onCreate can show behind the bars.
 */
package happy.mom.android

import android.view.Window
import android.view.WindowManager

object WindowHelper {
    fun applyWindowFlags(window: Window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }
}
