/*
 * Hosts a WebView that first opens a mirror lookup address and follows its first redirect. If the
 * mirror has not changed since the last run, it reopens the last visited page. onCreate sets up
 * the helpers in init and, when online, passes control to UpdateDownloader.downloadCSS.
 * renderWebView depends on those helpers. Its client shows the boot screen until the first page
 * becomes visible, injects the saved CSS and JS, and records the page host and the last URL in
 * MyPreference.
 */
package com.milevel.inkabet_pe

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_main.*

const val TAG = "MyLogs"

const val BASE_URL = "https://downloads.example"

const val BASE_PATH = "/inkabet/pe/"

/**
 * This is the default start page and the fallback for MyPreference.lastUrl. The other paths are
 * relative GET paths used by FileDownloadClient.
 */
const val URL_DEF_VALUE = "$BASE_URL${BASE_PATH}getmirror.php"

const val LATEST_VERSION_URL = "${BASE_PATH}latest_version.txt"

const val LATEST_VERSION_APK = "${BASE_PATH}inkabet.apk"

const val LATEST_CSS = "${BASE_PATH}assets/style.css"

const val LATEST_JS = "${BASE_PATH}assets/script.js"

class MainActivity : AppCompatActivity() {

    private lateinit var preference: MyPreference
    private lateinit var currentVersion: String
    private lateinit var connectionDetector: ConnectionDetector
    private lateinit var updateDownloader: UpdateDownloader
    private lateinit var bootScreenInterface: BootScreenInterface
    private lateinit var webViewInterface: WebViewInterface
    private var onReceivedError = false
    private val jsName = "script.js"
    private val cssName = "style.css"
    private var myHost = ""
    /**
     * A false isSaveLastUrl skips saving for the next page finish only. A true saveMyHost makes
     * the next saving finish overwrite the stored host.
     */
    private var isSaveLastUrl = true
    private lateinit var cookieManager: CookieManager
    private var saveMyHost = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var inject: InjectInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        currentVersion = packageManager.getPackageInfo(packageName, 0).versionName
        tv_version.text = currentVersion
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorStatusBar)
        init()
        // Offline, the progress bar is hidden and a no-connection message is shown. onCreate
        // itself starts no page load in either branch.
        if (connectionDetector.isNetworkAvailable(this)) {
            updateDownloader.downloadCSS()
        } else{
            progressBar.visibility = View.GONE
            tv_logUpdate.text = resources.getString(R.string.no_internet_connection)
        }
    }

    override fun onPause() {
        // Writes cookies to storage and saves the current URL before pausing, so the redirect
        // handler can reopen it on the next launch.
        cookieManager.flush()
        webViewInterface.savedLastUrl(webView, myHost,preference)
        super.onPause()
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            Toast.makeText(this, "No History Available", Toast.LENGTH_SHORT).show()
        }
    }

    private fun init() {
        cookieManager = CookieManager.getInstance()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        bootScreenInterface = BootScreenInterface()
        preference = MyPreference(this)
        webViewInterface = WebViewInterface()
        connectionDetector = ConnectionDetector()
        updateDownloader = UpdateDownloader(this, tv_logUpdate, webView)
        inject = InjectInterface(this)
    }

    /**
     * The lookup URL starts loading before the client is replaced. The client captures isDefURL,
     * so only the first http(s) navigation counts as the mirror redirect.
     */
    fun renderWebView(viewWeb: WebView) {
        webViewInterface.loadUrlInWebView(
            webView, URL_DEF_VALUE)
        var isDefURL = true
        Log.d(TAG, " renderWebView : start")
        viewWeb.webViewClient = object : MyWebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                Log.d(TAG, "shouldOverrideUrlLoading: url = " + request.url)
                // Non-web schemes go to an external app through ACTION_VIEW. If no app can open
                // them, the link is silently dropped and the WebView never loads it.
                if (!request.url.toString().startsWith("http:")
                    && !request.url.toString().startsWith("https:")
                ) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString()))
                    try {
                        view.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                }
                // The first redirect from the mirror lookup: reopen the last page if the mirror is unchanged
                if (isDefURL) {
                    // Example: if the stored mirror equals the redirect target, loading stops and
                    // lastUrl (the lookup URL if none was saved) loads after 1000 ms. Otherwise
                    // the new mirror is stored and its page loads normally.
                    if (request.url.toString().equals(preference.mirror)) {
                        val lastPage = preference.lastUrl
                        view.stopLoading()
                        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                            override fun run() {
                                lastPage?.let{view.loadUrl(it)}
                            }
                        }, 1000)
                    } else preference.mirror = request.url.toString()
                    // In both cases the next page finish skips saving, and the finish after it
                    // stores that page's host.
                    isDefURL = false
                    isSaveLastUrl = false
                    saveMyHost = true
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                bootScreenInterface.showView(loadScreen)
                onReceivedError = false
                Log.d(TAG, "onPageStarted :" + url)
                super.onPageStarted(view, url, favicon)
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                Log.d(TAG, "onLoadResource :" + Uri.parse(url))
                // Both files are injected again for every resource the page loads, so one page can
                // receive the stylesheet many times.
                inject.injectCSS(viewWeb, cssName)
                inject.injectJS(viewWeb, jsName)
                super.onLoadResource(view, url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                inject.injectJS(viewWeb, jsName)
                if (isSaveLastUrl) {
                    // The first saving finish with no stored host stores this page's host. myHost
                    // is then read back from preferences, so both branches end with myHost equal
                    // to the stored host.
                    if (preference.host == null) {
                        myHost = Uri.parse(url).host.toString()
                        preference.host = myHost
                        saveMyHost = false
                    }
                    if (saveMyHost) {
                        myHost = Uri.parse(url).host.toString()
                        preference.host = myHost
                        saveMyHost = false
                    }
                    cookieManager.flush()
                    myHost = preference.host.toString()
                    webViewInterface.savedLastUrl(webView, myHost, preference)
                    Log.d(TAG, "onPageFinished " + url)
                } else {
                    isSaveLastUrl = true
                }
                super.onPageFinished(view, url)
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                // The boot screen hides once, on the first committed page, and stays hidden for
                // later navigations.
                bootScreenInterface.hideView(loadScreen)
                super.onPageCommitVisible(view, url)
            }
        }
    }
}
