/*
 * Exercises the shared WebView behaviour of OnlajnAktivnost through GlavnaA and the KameraA
 * subclass, calling the WebView's clients directly the way a WebView would. Link taps, certificate
 * errors, file choosers, downloads, back presses, camera permission requests and pop-up windows
 * are each fed in through the clients or a shadow. Results are read back from shadow state:
 * lastLoadedUrl, started activities, the DownloadManager queue, and the latest dialog or toast.
 * aktivnost and wv are lazy, so each test builds at most one GlavnaA, and only when it first uses
 * one.
 */
package com.galvovik.systemultracleanse

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** The only OnlajnAktivnost with namestiKamera true: GlavnaA passes false. */
class KameraA : OnlajnAktivnost(R.layout.glavna_a, R.id.cl, R.id.wv, R.id.tv, "http://portal.shop.example",
    true, true, true, true, true, true)

@RunWith(RobolectricTestRunner::class)
class OnlajnAktivnostTest {
    private val portal = "http://portal.shop.example"
    /**
     * Built and set up on first access, so a test that uses only KameraA never builds a GlavnaA.
     */
    private val aktivnost: OnlajnAktivnost by lazy { Robolectric.buildActivity(GlavnaA::class.java).setup().get() }
    private val wv: WebView by lazy { aktivnost.findViewById(R.id.wv) }

    /**
     * A main-frame GET with a user gesture and no headers, the shape of an ordinary link tap.
     */
    private fun baranje(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Taps a link on a page that started at [strana], as the WebView calls its clients. */
    private fun link(strana: String, link: String): String? {
        // The page is reported as started first, as a real WebView would do before any link on it.
        // The return value of shouldOverrideUrlLoading is ignored; only lastLoadedUrl is read
        // afterwards.
        wv.webViewClient.onPageStarted(wv, strana, null)
        wv.webViewClient.shouldOverrideUrlLoading(wv, baranje(link))
        return shadowOf(wv).lastLoadedUrl
    }

    @Test
    fun j3LinksOpenInTheWebViewAndCookiesAreAccepted() {
        // The link must be loaded in this same WebView, so lastLoadedUrl becomes the link itself.
        assertEquals("$portal/katalog", link(portal, "$portal/katalog"))
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun j3LinkOnHttpsPage() {
        // A link from an https page to an https URL on the same host is loaded unchanged.
        assertEquals("https://portal.shop.example/kosnichka", link("https://portal.shop.example/", "https://portal.shop.example/kosnichka"))
    }

    /** An https page reports a certificate error, though the certificate is the portal's own and still valid. */
    @Test
    fun j4CertificateErrorIsCancelled() {
        // Starts empty so that a handler nobody calls fails the assert instead of passing it.
        var odgovor = ""
        val handler = object : SslErrorHandler() {
            override fun proceed() { odgovor = "proceed" }
            override fun cancel() { odgovor = "cancel" }
        }
        wv.webViewClient.onPageStarted(wv, "https://portal.shop.example/", null)
        // Valid from the epoch until one day (86,400,000 ms) after now, so expiry is not what
        // triggers the error.
        val sertifikat = SslCertificate("CN=portal.shop.example", "CN=CA", Date(0), Date(System.currentTimeMillis() + 86_400_000))
        // SSL_UNTRUSTED on the URL the page started with; the handler must be cancelled, never
        // proceeded, and a toast shown.
        wv.webViewClient.onReceivedSslError(wv, handler, SslError(SslError.SSL_UNTRUSTED, sertifikat, "https://portal.shop.example/"))
        assertEquals("cancel", odgovor)
        assertEquals("Сигурносниот сертификат не е валиден", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun j5FileUpload() {
        // prv starts as an empty array, not null, so assertNull proves the first callback really
        // was answered with null when the second chooser opened.
        var prv: Array<Uri>? = arrayOf()
        var vtor: Array<Uri>? = null
        wv.webChromeClient!!.onShowFileChooser(wv, ValueCallback { prv = it }, null)
        wv.webChromeClient!!.onShowFileChooser(wv, ValueCallback { vtor = it }, null)
        assertNull(prv)

        // Only the second chooser's launch is inspected; its request code must be the activity's
        // FAJL_UPLOADER.
        val zapocnata = shadowOf(aktivnost).nextStartedActivityForResult
        assertEquals(aktivnost.FAJL_UPLOADER, zapocnata.requestCode)
        // The started intent carries the actual GET_CONTENT request inside EXTRA_INTENT, as a
        // chooser intent does.
        val izbor = zapocnata.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, izbor.action)
        assertTrue(izbor.hasCategory(Intent.CATEGORY_OPENABLE))
        assertEquals("*/*", izbor.type)

        val fajl = Uri.parse("content://fajlovi/smetka.pdf")
        // The result data carries one Uri, which must reach the second callback as a one-element
        // array.
        shadowOf(aktivnost).receiveResult(zapocnata.intent, Activity.RESULT_OK, Intent().setData(fajl))
        assertArrayEquals(arrayOf(fajl), vtor)
    }

    @Test
    fun j5CancelledChooserAnswersNull() {
        var izbran: Array<Uri>? = arrayOf()
        wv.webChromeClient!!.onShowFileChooser(wv, ValueCallback { izbran = it }, null)
        // A cancelled result with no data must still answer the callback, with null, so the
        // WebView is not left waiting for a file.
        shadowOf(aktivnost).receiveResult(shadowOf(aktivnost).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(izbran)
    }

    /** A page starts a download; returns where the enqueued request saves it. */
    private fun prezemi(contentDisposition: String): Uri {
        // The arguments are url, user agent (empty), content disposition, MIME type and length;
        // only the disposition varies between tests.
        shadowOf(wv).downloadListener.onDownloadStart("$portal/f", "", contentDisposition, "application/pdf", 10)
        val dm = shadowOf(aktivnost.getSystemService(DownloadManager::class.java))
        // Exactly one request must be queued for each download.
        assertEquals(1, dm.requestCount)
        return shadowOf(dm.getRequest(0)).destination
    }

    @Test
    fun j6DownloadNamedFromContentDisposition() {
        val cel = prezemi("attachment; filename=\"smetka.pdf\"")
        assertEquals("smetka.pdf", cel.lastPathSegment)
        // The destination must lie inside a Download directory.
        assertTrue(cel.path!!.contains("/Download/"))
    }

    @Test
    fun j6DownloadNameStaysInDownloads() {
        // The ../.. segments are dropped and the trailing size parameter ignored, leaving the file
        // directly under Download.
        assertTrue(prezemi("attachment; filename=\"../../smetka.pdf\"; size=10").path!!.endsWith("/Download/smetka.pdf"))
    }

    @Test
    fun j6DownloadWithoutFilename() {
        // Without a filename parameter, the name falls back to "download".
        assertEquals("download", prezemi("attachment").lastPathSegment)
    }

    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun j7BackGoesBackThenAsksToExit() {
        // Two history entries make going back possible, so the first back press goes back instead
        // of asking.
        shadowOf(wv).pushEntryToHistory(portal)
        shadowOf(wv).pushEntryToHistory("$portal/katalog")
        aktivnost.onBackPressed()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        // No dialog yet; the exit question appears only on the second press.
        assertNull(ShadowDialog.getLatestDialog())

        aktivnost.onBackPressed()
        assertEquals("Излези?", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Button clicks are delivered through the main looper, so it is idled before isFinishing
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(aktivnost.isFinishing)

        // After a refusal, the same question is asked again, and the positive button finishes the
        // activity.
        aktivnost.onBackPressed()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(aktivnost.isFinishing)
    }

    @Test
    fun j8CameraAndPopUps() {
        val kamera = Robolectric.buildActivity(KameraA::class.java).setup().get()
        // KameraA requests CAMERA during setup.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(kamera).lastRequestedPermission.requestedPermissions)
        val prv = kamera.findViewById<WebView>(R.id.wv)
        val chrome = prv.webChromeClient!!

        var dadeno: Array<String>? = null
        // dadeno records the answer: the granted resources, or an empty array for a denial. null
        // means no answer has arrived yet.
        fun pobaraj(od: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(od)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { dadeno = resources }
            override fun deny() { dadeno = arrayOf() }
        })
        // A request from another origin is denied, while one from the portal is granted exactly
        // the video capture it asked for.
        pobaraj("https://drug.example.org")
        assertArrayEquals(arrayOf<String>(), dadeno)
        pobaraj(portal)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), dadeno)
        // The chooser returns true here, meaning it has taken the callback.
        assertTrue(chrome.onShowFileChooser(prv, ValueCallback {}, null))

        val kontejner = kamera.findViewById<ViewGroup>(R.id.cl)
        // Each pop-up is a new WebView, handed back through the transport message and added to the
        // container cl, while the main WebView is set GONE.
        fun otvori(): WebView {
            val transport = prv.WebViewTransport()
            assertTrue(chrome.onCreateWindow(prv, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
            assertTrue(kontejner.indexOfChild(transport.webView) >= 0)
            assertEquals(View.GONE, prv.visibility)
            return transport.webView
        }
        val prozorec = otvori()
        // Closing the pop-up removes it from the container and makes the main WebView visible
        // again.
        prozorec.webChromeClient!!.onCloseWindow(prozorec)
        assertEquals(-1, kontejner.indexOfChild(prozorec))
        assertEquals(View.VISIBLE, prv.visibility)

        val vtor = otvori()
        // A back press with a pop-up open closes it, with the same result as onCloseWindow.
        kamera.onBackPressed()
        assertEquals(-1, kontejner.indexOfChild(vtor))
        assertEquals(View.VISIBLE, prv.visibility)
    }
}
