/*
 * Hosts a single WebView page inside a configurable activity, showing a text view instead whenever
 * the device goes offline. The constructor flags decide which WebView features are switched on
 * during onCreate, and several of those steps replace the view's WebViewClient or WebChromeClient,
 * so their order matters. Connectivity is rechecked on start and on every touch, and the page is
 * loaded again each time the state flips from offline to online. File uploads run through a
 * pending callback that onActivityResult completes. Popup windows and back navigation share one
 * optional child WebView, prozorec.
 */
package com.galvovik.systemultracleanse

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat

/**
 * Open so that a subclass can supply the layout, the view ids, the start URL and the feature flags
 * through the constructor. The three view ids must exist in the layout given by xmlID, or the
 * findViewById calls in onCreate will fail.
 */
open class OnlajnAktivnost(

    private val xmlID: Int,
    private val kontejnerID: Int,
    private val mrezhenPogledID : Int,
    private val tekstID : Int,
    private var segashenUrl : String,
    private val namestiJavascript : Boolean,
    private val namestiDomStorage: Boolean,
    private val namestiFajlUploader: Boolean,
    private val namestiFajlDownloader: Boolean,
    private val namestiGoogle : Boolean,
    private val namestiKamera : Boolean

                       ) : AppCompatActivity() {

    /**
     * The last connectivity state seen by proveriInternet. It starts false, so the first check
     * that finds a network loads segashenUrl.
     */
    private var imaInternet = false
    private lateinit var kontejnerCL : ConstraintLayout
    private lateinit var mrezhenPogledWV : WebView
    private lateinit var tekstTV : TextView
    /**
     * Fetched again on every proveriInternet call rather than only once.
     */
    private var connectivityManager : ConnectivityManager? = null
    private var kontekst : Context? = null

    // Promenlivi za fajlUploader
    val FAJL_UPLOADER = 2408
    /**
     * The chooser callback the WebView is waiting on. It is set in onShowFileChooser and cleared
     * once onActivityResult delivers a result, so at most one upload is pending at a time.
     */
    private var fajlUploadPat: ValueCallback<Array<Uri>>? = null
    /**
     * Kept as a field so that the camera chrome client, which replaces the one set in
     * dodajFajlUploader, can still pass file chooser calls to it.
     */
    private var fajlUploader: WebChromeClient? = null

    /**
     * The child WebView shown for a popup. It is non-null only while a popup covers the main view;
     * onCloseWindow and onBackPressed both destroy it and set it back to null.
     */
    var prozorec: WebView? = null


    /**
     * Each optional feature is configured in turn, then connectivity is checked, which loads the
     * page if the device is online.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(xmlID)
        // Keeps the screen awake while this activity is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        kontekst = this

        kontejnerCL = findViewById(kontejnerID)
        mrezhenPogledWV = findViewById(mrezhenPogledID)
        tekstTV = findViewById(tekstID)

        if (namestiJavascript) {
            mrezhenPogledWV.settings.javaScriptEnabled = true

            // Multiple-window support makes the WebView call onCreateWindow for window.open and
            // target links. That method is only overridden in the namestiKamera block, so popups
            // open a child view only when that flag is set.
            mrezhenPogledWV.settings.javaScriptCanOpenWindowsAutomatically = true
            mrezhenPogledWV.settings.setSupportMultipleWindows(true)
        }

        // Installs the first WebViewClient. That client swaps itself out on the first page start,
        // see ProveriSslWebViewClient.
        proveriHttpsIDodajSoodvetenWVC()

        if (namestiDomStorage) {
            mrezhenPogledWV.settings.domStorageEnabled = true
        }

        // This must run before the camera block, whose chrome client forwards file chooser calls
        // to fajlUploader. If uploads are off, fajlUploader stays null and those calls return
        // false.
        if (namestiFajlUploader) {
            dodajFajlUploader(this)
        }

        if (namestiFajlDownloader) {
            dodajFajlDownloader()
        }

        // The version check passes only from API 23 on, where runtime permissions exist. The
        // request runs asynchronously with request code 0, and onCreate carries on without waiting
        // for the answer.
        if (namestiFajlUploader || namestiFajlDownloader) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {

                    requestPermissions(
                        arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        0)
                }
            }
        }

        // Passing true also clears disk-cached files, so each launch fetches the page again.
        mrezhenPogledWV.clearCache(true)
        mrezhenPogledWV.clearHistory()

        // Od userAgent se trga oznakata "; wv" za WebView

        var userAgent = mrezhenPogledWV.settings.userAgentString
        // Removes the "; wv" token from the default user agent, so servers receive the string
        // without it. For example, "... Android 10; wv) ..." becomes "... Android 10) ...".
        userAgent = userAgent.replace("; wv","")
        mrezhenPogledWV.settings.userAgentString = userAgent
    

        // When set, this block replaces any chrome client installed by dodajFajlUploader with one
        // that also handles web permission requests and popup windows.
        if (namestiKamera) {

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {

                val permission = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)

                if(permission!= PackageManager.PERMISSION_GRANTED) {
                    // We don't have permission so prompt the user
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
                }
            }


            mrezhenPogledWV.webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(baranje: PermissionRequest) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        if (baranje.origin.host == Uri.parse(segashenUrl).host) baranje.grant(baranje.resources) else baranje.deny()
                }

                // Forwards to the FajlUploader instance when there is one. Otherwise it returns
                // false, which tells the WebView that no chooser was shown.
                override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>,
                                               fileChooserParams: FileChooserParams?): Boolean =
                    fajlUploader?.onShowFileChooser(webView, filePathCallback, fileChooserParams) ?: false

                // Builds a full-size child WebView, hides the main one and hands the child to the
                // WebView through the transport message. It returns true in every branch.
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    if (resultMsg == null) {
                        return true
                    }

                    // Proverka dali porakata nosi WebViewTransport
                    if (resultMsg.obj == null || !(resultMsg.obj is WebView.WebViewTransport)) {
                        return true
                    }

                    val transport: WebView.WebViewTransport = resultMsg.obj as WebView.WebViewTransport

                    // This reference is overwritten on each call, so only the latest popup is
                    // tracked.
                    prozorec = WebView(this@OnlajnAktivnost)
                    prozorec!!.layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.MATCH_PARENT
                    )
                    // The popup gets the same user agent without "; wv" and JavaScript with window
                    // opening, so that it can open further windows.
                    var userAgentNaProzorec = mrezhenPogledWV.settings.userAgentString
                    userAgentNaProzorec = userAgentNaProzorec.replace("; wv","")
                    prozorec!!.settings.userAgentString = userAgentNaProzorec
                    prozorec!!.settings.javaScriptEnabled = true
                    prozorec!!.settings.javaScriptCanOpenWindowsAutomatically = true
                    prozorec!!.settings.setSupportMultipleWindows(true)
                    // A plain WebViewClient keeps the popup's navigation inside the child view. It
                    // gets none of the SSL or cookie handling of the main view.
                    prozorec!!.webViewClient = WebViewClient()

                    // Runs when the popup page calls window.close(). It undoes what onCreateWindow
                    // did, the same way onBackPressed does.
                    prozorec!!.webChromeClient = object : WebChromeClient() {
                        override fun onCloseWindow(window: WebView?) {
                            super.onCloseWindow(window)

                            if (window == null)
                                return

                            kontejnerCL.removeView(window)
                            window.destroy()
                            prozorec = null
                            mrezhenPogledWV.visibility = View.VISIBLE

                        }
                    }

                    // The child view is added on top inside the container, and the main view is
                    // set to GONE until the popup closes.
                    kontejnerCL.addView(prozorec)
                    mrezhenPogledWV.visibility = View.GONE
                    transport.webView = prozorec
                    // The transport must hold the child view before the message is sent. Sending
                    // the message makes the WebView load the popup content into that view.
                    resultMsg.sendToTarget()

                    return true
                }
            }
        } // Kraj namestiKamera

        CookieManager.getInstance().setAcceptCookie(true)
        if (Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are enabled for the main view only, not for popups.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mrezhenPogledWV,true)
        }

        // Every touch on the page rechecks connectivity. Returning false leaves the event
        // unconsumed, so the WebView still handles the touch.
        mrezhenPogledWV.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                proveriInternet()
                return false
            }
        })

        tekstTV.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                proveriInternet()
                return false
            }
        })

        // The first check. Offline at start means nothing is loaded until a later touch finds a
        // network.
        proveriInternet()

    } // Kraj OnCreate

    /**
     * Completes the pending upload started by FajlUploader and then clears fajlUploadPat, so the
     * next chooser starts fresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == FAJL_UPLOADER) {
            if (null == fajlUploadPat) {
                return
            }

            // A cancelled or empty result must still be answered with null. Without that, the
            // page's file input cannot be used again.
            if (null == intent || resultCode != Activity.RESULT_OK) {
                fajlUploadPat?.onReceiveValue(null)
                fajlUploadPat = null
                return
            }

            val izbran: Array<Uri>?
            val dataString: String? = intent.dataString

            // Only the single URI in the intent's data is passed on. When there is none, null is
            // delivered, just as for a cancel.
            if (dataString != null) {
                izbran = arrayOf(Uri.parse(dataString))
            } else {
                izbran = null
            }

            fajlUploadPat?.onReceiveValue(izbran)

            fajlUploadPat = null
        }
    }

    /**
     * Hands every download the WebView starts to the system DownloadManager, saving it in the
     * public Downloads folder.
     */
    private fun dodajFajlDownloader() {
        class FajlDownloader : DownloadListener {
            override fun onDownloadStart(
                url: String?, userAgent: String?,
                contentDisposition: String?, mimetype: String?, contentLength: Long
            ) {
                val request = DownloadManager.Request(Uri.parse(url))

                // The system notification stays visible during the download and after it
                // completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                var imeNaFajl = "download"

                if (contentDisposition != null) {
                    // Adding 9 skips "filename=". For example, in `attachment; filename="a.pdf"`
                    // indexOf returns 12, so pochetok is 21 and the text taken is `"a.pdf"`. When
                    // "filename" is missing, indexOf returns -1, pochetok is 8 and the default
                    // name is kept.
                    val pochetok = contentDisposition.indexOf("filename") + 9
                    val kraj = contentDisposition.length
                    // Imeto se zema samo ako "filename" postoi vo contentDisposition
                    if (pochetok >= 9 && pochetok <= kraj) {
                        // The text is cut at the next ";" so that later parameters are not part of
                        // the name.
                        imeNaFajl = contentDisposition.substring(pochetok, kraj).substringBefore(";")
                    }
                }

                // Removes one pair of surrounding double quotes, for example `"a.pdf"` becomes
                // a.pdf. The length check keeps a single `"` from being cut twice.
                if(imeNaFajl.length >= 2 && imeNaFajl.first() == '"' && imeNaFajl.last() == '"') {
                    imeNaFajl = imeNaFajl.substring(1,imeNaFajl.length-1)
                }
                // Se zema samo imeto, bez pateka, za fajlot da ostane vo Downloads
                imeNaFajl = imeNaFajl.substringAfterLast('/')
                // A name that is empty, or that is only a directory reference, falls back to
                // "download". This can happen when the header ends in "/".
                if (imeNaFajl.isEmpty() || imeNaFajl == "." || imeNaFajl == "..") {
                    imeNaFajl = "download"
                }
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, imeNaFajl)
                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The download runs in the system service. Nothing here follows its progress or
                // result.
                downloadManager.enqueue(request)
            }
        }

        mrezhenPogledWV.setDownloadListener(FajlDownloader())
    }

    /**
     * kontekst is the activity that launches the chooser and later receives the result in
     * onActivityResult under FAJL_UPLOADER.
     */
    private fun dodajFajlUploader(kontekst: Activity) {

        class FajlUploader : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // An earlier chooser that never got an answer is completed with null before the
                // new callback takes its place.
                if (null != fajlUploadPat) {
                    fajlUploadPat?.onReceiveValue(null)
                }

                fajlUploadPat = filePathCallback

                // Aktivirajte ja fajl komponentata
                val   intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // Any openable file type is accepted, whatever the page's accept attribute asks
                // for.
                intent.type = "*/*"

                // Returning true after this tells the WebView that the callback will be called
                // later from onActivityResult.
                kontekst.startActivityForResult(Intent.createChooser(intent, "File Chooser"), FAJL_UPLOADER)
                return true
            }
        }

        // This also sets the view's chrome client, which the camera block in onCreate may replace
        // afterwards.
        fajlUploader = FajlUploader()
        mrezhenPogledWV.setWebChromeClient(fajlUploader)
    }



    /**
     * Installs a WebViewClient that picks the lasting client on the first page start, based on the
     * URL of that page.
     */
    private fun proveriHttpsIDodajSoodvetenWVC() {

        // The client for https pages. It keeps navigation in the view, refuses pages with
        // certificate errors and saves cookies after each page.
        class SoSslWebViewClient(val kontekst : Context) : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                view.loadUrl(url!!)
                return true
            }

            /**
             * Shows a short toast and cancels the load, so a page with an invalid certificate is
             * never shown.
             */
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {

                Toast.makeText(kontekst,"Сигурносниот сертификат не е валиден",Toast.LENGTH_SHORT).show()

                handler.cancel()
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
            }

            /**
             * flush writes cookies to storage on API 22 and later. Older versions use
             * CookieSyncManager instead.
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1) {
                    CookieManager.getInstance().flush()
                } else {
                    CookieSyncManager.getInstance().sync()
                }
            }


        }

        // Used only until the first onPageStarted, which replaces it for good. The chosen client
        // never switches again, even if later URLs use another scheme.
        class ProveriSslWebViewClient(val kontekst : Context) : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                view.loadUrl(url!!)
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                if (url!!.contains("https")) {
                    val soSsl = SoSslWebViewClient(kontekst)
                    mrezhenPogledWV.setWebViewClient(soSsl)
                } else {
                    // The client for other pages. It reloads every request in the main view and
                    // flushes cookies like the SSL client, but it does not override
                    // onReceivedSslError.
                    mrezhenPogledWV.setWebViewClient(object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            mrezhenPogledWV.loadUrl(request!!.url.toString())
                            return true
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)

                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1) {
                                CookieManager.getInstance().flush()
                            } else {
                                CookieSyncManager.getInstance().sync()
                            }
                        }
                    })
                }
            }


        }

        val sslClient = ProveriSslWebViewClient(this)

        mrezhenPogledWV.setWebViewClient(sslClient)
    }

    /**
     * Compares the current network with imaInternet and changes the UI only on a transition. Going
     * online loads segashenUrl and shows the page; going offline hides the page and shows the text
     * view.
     */
    private fun proveriInternet() {
        // Posted to the UI thread because it changes view visibility and calls loadUrl.
        runOnUiThread(Runnable {
            connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            if (connectivityManager != null) {
                // MarshMelo i ponatamu
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23 on, the active network's capabilities decide the state. Wi-Fi,
                    // cellular or VPN count as online, other transports count as offline, and no
                    // active network also counts as offline.
                    val otkriene = connectivityManager?.getNetworkCapabilities(connectivityManager?.activeNetwork)

                    if (otkriene != null) {
                        if (otkriene.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || otkriene.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || otkriene.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            // Ima internet, a prethodno ne beshe

                            if (!imaInternet) {
                                // Vcituvanje od sajt
                                imaInternet = true

                                // Reloads segashenUrl from the start on each reconnect, so the
                                // page the user had open is replaced.
                                mrezhenPogledWV.loadUrl(segashenUrl)
                                mrezhenPogledWV.visibility = View.VISIBLE
                                tekstTV.visibility = View.INVISIBLE
                            }

                        } else { // Nema internet
                            // The page is set to INVISIBLE rather than GONE, so it keeps its
                            // layout and loaded content until the next reconnect reloads it.
                            if (imaInternet) {
                                // Sgash nema internet, prethodno imashe
                                imaInternet = false

                                mrezhenPogledWV.visibility = View.INVISIBLE
                                tekstTV.visibility = View.VISIBLE

                            }
                        }
                    } else { // Ova e ako network ne postoi

                        if (imaInternet) {
                            // Sgash nema internet, prethodno imashe
                            imaInternet = false

                            mrezhenPogledWV.visibility = View.INVISIBLE
                            tekstTV.visibility = View.VISIBLE

                        }
                    }


                    // Android verzii pomali od Marshmallow
                } else {
                    // Below API 23, the older NetworkInfo's isConnected decides the state.
                    val activeNetworkInfo = connectivityManager!!.activeNetworkInfo

                    if (activeNetworkInfo != null) {

                        if (activeNetworkInfo.isConnected) {
                            // Ima internet, pa ako ne beshe:

                            if (!imaInternet) {
                                // Sgash ima internet, prethodno ne imashe

                                imaInternet = true

                                mrezhenPogledWV.loadUrl(segashenUrl)
                                mrezhenPogledWV.visibility = View.VISIBLE
                                tekstTV.visibility = View.INVISIBLE
                            }

                        } else {
                            // Nema internet, pa ako beshe:

                            if (imaInternet) {
                                // Sgash nema internet, prethodno imashe
                                imaInternet = false

                                mrezhenPogledWV.visibility = View.INVISIBLE
                                tekstTV.visibility = View.VISIBLE
                            }
                        }

                    } else { // Nema aktivna mrezha
                        // The return here only ends the Runnable early; no code follows it in this
                        // branch anyway.
                        if (imaInternet) {
                            // Sgash nema internet, prethodno imashe
                            imaInternet = false

                            mrezhenPogledWV.visibility = View.INVISIBLE
                            tekstTV.visibility = View.VISIBLE

                            return@Runnable
                        }
                    }
                }
            } else { // connectivityManager e null, znachi nema ConnectivityService
                if (imaInternet) {
                    // Sgash nema internet, prethodno imashe
                    imaInternet = false

                    mrezhenPogledWV.visibility = View.INVISIBLE
                    tekstTV.visibility = View.VISIBLE

                    return@Runnable
                }
            }

        })
    }

    /**
     * Back first closes an open popup, then steps back through the page history, and only then
     * asks before finishing the activity.
     */
    override fun onBackPressed() {
        // This teardown matches onCloseWindow: remove the view, destroy it, clear the reference
        // and show the main view again.
        if (prozorec != null) {
            kontejnerCL.removeView(prozorec)
            prozorec!!.destroy()
            prozorec = null

            mrezhenPogledWV.visibility = View.VISIBLE
        } else {
            if (mrezhenPogledWV.canGoBack()) {
                mrezhenPogledWV.goBack()
            } else {
                // "Да" finishes the activity. The negative button has no listener, so it only
                // dismisses the dialog.
                AlertDialog.Builder(this)
                    .setTitle("Излези?")
                    .setPositiveButton("Да", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            finish()
                        }

                    })
                    .setNegativeButton("Не",null)
                    .show()
            }
        }
    }



}
