/*
 * The start: Android here is Robolectric. Loads the preference file given as -Dprefs into
 * "HomeWidgetPreferences" (openPaidContent excepted), launches MainActivity as the launcher does,
 * places one TimerWidget and one TrackersHistoryWidget through AppWidgetManager, prints what each
 * shows and saves a PNG of each view into the folder given as -Dout.
 */
package happy.mom.android

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import io.flutter.embedding.android.FlutterView
import java.io.File
import java.util.Properties
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

object Start {
    /**
     * Runs Run through JUnit so that the Robolectric runner builds the Android environment. The
     * exit status is 0 only when the run succeeds and 1 otherwise, and each failure's stack trace
     * goes to stderr.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Run::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class Run {
        /**
         * Made when the runner creates Run, before start runs. -Dout must be given, and mkdirs
         * creates the folder if it is missing.
         */
        private val out = File(System.getProperty("out")).apply { mkdirs() }

        @Test
        fun start() {
            val context = RuntimeEnvironment.getApplication()
            val stored = Properties().apply { File(System.getProperty("prefs")).reader().use { load(it) } }
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
            // Subtracting the key from the name set means a stored openPaidContent is never
            // written. Each value is typed by its text: "true" or "false" becomes a boolean, whole
            // numbers that fit an Int such as "1439" become ints, and anything else, such as "1.5"
            // or a number too big for an Int, stays a string.
            for (key in stored.stringPropertyNames() - "openPaidContent") {
                val value = stored.getProperty(key)
                when {
                    value == "true" || value == "false" -> prefs.putBoolean(key, value.toBoolean())
                    value.toIntOrNull() != null -> prefs.putInt(key, value.toInt())
                    else -> prefs.putString(key, value)
                }
            }
            // commit writes synchronously, so the values are in place before MainActivity and the
            // widgets read them.
            prefs.commit()
            println("Application: ${context.javaClass.name}")

            val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            // setup takes the activity through create, start, resume and visible, as a launcher
            // start does.
            val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
            val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
            // Any child of the content view that is not the FlutterView counts as the splash
            // overlay, the same two-child layout that MainActivityTest checks.
            val splash = (0 until content.childCount).any { content.getChildAt(it) !is FlutterView }
            println("MainActivity: splash overlay ${if (splash) "present" else "absent"}")
            save("main_activity", activity.window.decorView)

            // createWidget places a new instance and runs the provider's update for it. getViewFor
            // gives the view inflated from the RemoteViews it last received.
            val widgets = shadowOf(AppWidgetManager.getInstance(context))
            val timer = widgets.getViewFor(widgets.createWidget(TimerWidget::class.java, R.layout.timer_widget))
            println("TimerWidget:")
            texts(timer)
            save("timer_widget", timer)

            val history = widgets.getViewFor(
                widgets.createWidget(TrackersHistoryWidget::class.java, R.layout.trackers_history_widget))
            // This view is saved with its list unfilled, because the host-side adapter is not
            // driven here. The rows are built from the service below.
            save("trackers_history_widget", history)
            println("TrackersHistoryWidget:")
            // The factory comes straight from the service with an empty Intent, so it has no
            // widget id. onCreate must run before count and getViewAt, as it would in a host.
            val rows = Robolectric.buildService(TrackersHistoryWidgetService::class.java).create().get()
                .onGetViewFactory(Intent())
            rows.onCreate()
            for (position in 0 until rows.count) {
                val row = rows.getViewAt(position).apply(context, FrameLayout(context))
                // newDrawable gives the row its own copy of the widget background, so its PNG
                // matches the home screen without sharing the widget's drawable.
                row.background = history.background.constantState!!.newDrawable() // as it sits in the widget
                texts(row)
                save("trackers_history_row_$position", row)
            }
            println("PNGs saved in ${out.absolutePath}")
        }

        /** Prints each shown text view as "id: text". */
        private fun texts(view: View) {
            // Hidden views and everything under them are skipped. Each printed TextView needs a
            // resource id, because getResourceEntryName looks it up.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView) println("  ${view.resources.getResourceEntryName(view.id)}: ${view.text}")
            if (view is ViewGroup) for (index in 0 until view.childCount) texts(view.getChildAt(index))
        }

        private fun save(name: String, view: View) {
            // Views never laid out, such as a row applied into a detached frame, have width 0.
            // They are measured at 720 px wide with free height, and laid out at least 120 px
            // tall, so the bitmap is never empty.
            if (view.width == 0) {
                view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                view.layout(0, 0, 720, maxOf(view.measuredHeight, 120))
            }
            // ARGB_8888 keeps transparency. PNG is lossless, so the quality value 100 has no
            // effect.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
