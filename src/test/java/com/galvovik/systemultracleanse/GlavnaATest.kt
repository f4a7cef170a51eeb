/*
 * Drives the launcher activity GlavnaA under Robolectric and checks what it loads and shows, both
 * at start and as connectivity changes. mrezha rewrites the shadowed capabilities of the active
 * network, and dopri sends a touch so the activity can react to the new state. The second test
 * depends on this order: change the network first, then touch. portal is the URL every load is
 * expected to reach.
 */
package com.galvovik.systemultracleanse

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class GlavnaATest {
    /**
     * Compared verbatim with lastLoadedUrl, so it must match exactly what GlavnaA loads, with no
     * trailing slash.
     */
    private val portal = "http://portal.shop.example"

    /** The active network gets this transport, or none when it is null. */
    private fun mrezha(transport: Int?) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val mozhnosti = ShadowNetworkCapabilities.newInstance()
        // With a null transport the capabilities carry no transport type at all, which the tests
        // treat as offline; the active network stays and only its capabilities change.
        if (transport != null) shadowOf(mozhnosti).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, mozhnosti)
    }

    /**
     * Sends one ACTION_DOWN at (1,1) with no following up event; the second test expects that
     * alone to make the activity re-check the network.
     */
    private fun dopri(view: View) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))

    @Test
    fun j1StartLoadsThePortal() {
        val aktivnost = Robolectric.buildActivity(GlavnaA::class.java).setup().get()
        val wv = aktivnost.findViewById<WebView>(R.id.wv)
        // With Robolectric's default network the portal loads at once, and the offline text is
        // INVISIBLE rather than GONE.
        assertEquals(portal, shadowOf(wv).lastLoadedUrl)
        assertEquals(View.VISIBLE, wv.visibility)
        assertEquals(View.INVISIBLE, aktivnost.findViewById<View>(R.id.tv).visibility)
        assertTrue(wv.settings.javaScriptEnabled && wv.settings.javaScriptCanOpenWindowsAutomatically)
        assertTrue(wv.settings.domStorageEnabled)
        assertTrue(aktivnost.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // assertArrayEquals checks order as well as content, so the two storage permissions must
        // be requested in this order during setup.
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(aktivnost).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun j2OfflineThenOnlineThenOffline() {
        // Set before buildActivity so the first check during setup already sees no transport.
        mrezha(null)
        val aktivnost = Robolectric.buildActivity(GlavnaA::class.java).setup().get()
        val wv = aktivnost.findViewById<WebView>(R.id.wv)
        val tv = aktivnost.findViewById<View>(R.id.tv)
        assertEquals(View.VISIBLE, tv.visibility)
        assertTrue(wv.visibility != View.VISIBLE)
        // Nothing was loaded, so lastLoadedUrl is still null.
        assertNull(shadowOf(wv).lastLoadedUrl)

        mrezha(NetworkCapabilities.TRANSPORT_WIFI)
        // The touch goes to the offline text, the view that is showing; once WiFi is back it
        // brings the portal up.
        dopri(tv)
        assertEquals(portal, shadowOf(wv).lastLoadedUrl)
        assertEquals(View.VISIBLE, wv.visibility)
        assertEquals(View.INVISIBLE, tv.visibility)

        mrezha(null)
        // Now the touch goes to the WebView, which turns INVISIBLE while the offline text is shown
        // again.
        dopri(wv)
        assertEquals(View.INVISIBLE, wv.visibility)
        assertEquals(View.VISIBLE, tv.visibility)
    }
}
