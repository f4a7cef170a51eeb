/*
 * Builds whichever activity the manifest names as launcher, sets it up through Robolectric, and
 * prints three lines about it instead of asserting. The output therefore reflects the network
 * state Robolectric starts with.
 */
package com.galvovik.systemultracleanse

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: does the launcher's part under Robolectric and prints what the screen shows.
 * Run it with `mvn -q test -Dtest=Start`; the tests' own run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from the launch intent's component, so a different launcher activity is
        // picked up without editing this file.
        val klasa = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        // Passing the launch intent makes the activity's getIntent return it, as on a real launch.
        val aktivnost = Robolectric.buildActivity(klasa, launch).setup().get()
        val wv = aktivnost.findViewById<WebView>(R.id.wv)
        val tv = aktivnost.findViewById<TextView>(R.id.tv)
        println("activity: ${klasa.simpleName}")
        // lastLoadedUrl prints as null when nothing was loaded.
        println("WebView: ${if (wv.visibility == View.VISIBLE) "shown" else "hidden"}, loaded: ${shadowOf(wv).lastLoadedUrl}")
        println("offline text: ${if (tv.visibility == View.VISIBLE) "shown" else "hidden"} (\"${tv.text}\")")
    }
}
