/*
 * Launches whatever activity the manifest's launcher entry names and clears the guide dialog if
 * one is showing. It then prints the title, ring and button texts, and renders the decor view into
 * a PNG file. The qualifiers fix the screen at 411×891 dp at xxhdpi.
 */
package com.velrotec.ridetimer

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The app's start on this host (Robolectric): does what the phone's launcher does, prints the
 * screen and saves it to target/screen.png. Not part of the test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog?)?.let {
            println("引导: " + it.findViewById<TextView>(android.R.id.message)!!.text)
            // Dismisses the guide so the capture shows the main screen rather than the dialog.
            it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        val root = activity.window.decorView
        println("标题: " + activity.title)
        fun walk(v: View) {
            // The branches are tried in order; TextViews that are not buttons fall through and are
            // not printed.
            when (v) {
                is CountdownRingView -> println("圆环: ${v.label}  ${v.status}")
                is Button -> println("按钮: " + v.text)
                is ViewGroup -> for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
        }
        walk(root)
        // Sizes come from the layout done by setup(): xxhdpi is 3×, so about 1233 × 2673 px.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect; the target directory must
        // already exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图: target/screen.png")
    }
}
