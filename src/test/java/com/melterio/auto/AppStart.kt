/*
 * Builds the launcher activity in Robolectric, then, if it finished after starting another, builds
 * that one; the texts printed and the screenshot are taken from whichever of the two is left.
 * Texts come from a depth-first walk over visible views, and the PNG path can be set with the
 * screen.png system property.
 */
package com.melterio.auto

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric, as Android does from the launcher: the launcher
 * activity, and the one it goes on to. Prints the texts on the screen and writes
 * target/screen.png. Run with `mvn test -Dtest=AppStart` (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The component class is loaded by name from the manifest's launch intent, so whichever
        // activity the manifest names is started.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        // Only one step is followed, and only when the first activity is finishing, as
        // MainActivity does after starting LicenseActivity; an activity that starts another but
        // stays open is the one reported.
        shadowOf(activity).nextStartedActivity?.takeIf { activity.isFinishing }?.let { next: Intent ->
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        }
        println("Screen: ${activity.javaClass.simpleName}")
        val root = activity.window.decorView
        printTexts(root)
        // coerceAtLeast(1) keeps createBitmap from throwing when the decor view reports a width or
        // height of 0.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screen.png", "target/screen.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // An invisible or gone view is skipped along with its whole subtree; a TextView, EditText
        // included, prints its text, or its hint in brackets when the text is blank.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotBlank() || !view.hint.isNullOrBlank())) {
            println("  " + view.text.ifBlank { "[${view.hint}]" })
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
