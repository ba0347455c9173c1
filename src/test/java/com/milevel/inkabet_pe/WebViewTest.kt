/*
 * Tests the WebViewClient that renderWebView installs by calling its callbacks directly, as the
 * WebView would. The DeviceWebView shadow records javascript: URLs instead of loading them, so
 * injected code can be inspected while webView.url keeps the last real page. Every test starts the
 * activity offline, so setup ends on the no-connection screen before renderWebView is called by
 * hand. MyPreference gives the mirror, host and last URL the client saves, and tests can seed them
 * before render.
 */
package com.milevel.inkabet_pe

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import java.time.Duration
import java.util.Base64
import kotlinx.android.synthetic.main.activity_main.loadScreen
import kotlinx.android.synthetic.main.activity_main.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** A WebView as on a device: an injected script runs in the page and leaves the page's URL. */
@Implements(WebView::class)
class DeviceWebView : ShadowWebView() {
    /**
     * Recorded in the order loadUrl receives them; tests index into this list.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String?, additionalHttpHeaders: Map<String, String>?) {
        // javascript: URLs are kept out of ShadowWebView, so they never replace the URL it
        // reports.
        if (url!!.startsWith("javascript:")) scripts += url else super.loadUrl(url, additionalHttpHeaders)
    }
}

/** Jobs 5-9: the test plays the host's part and calls the client that renderWebView set. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceWebView::class])
class WebViewTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own controller and activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    /**
     * A new MyPreference on every access. Tests read through it what the client saved, and write
     * values into it before render.
     */
    private val preference get() = MyPreference(activity)

    @Before fun startOffline() {
        goOffline()
        controller.setup()
    }

    /**
     * Calls renderWebView on the activity's own web view, then takes the client it set from the
     * shadow.
     */
    private fun render() = activity.renderWebView(activity.webView).let { shadowOf(activity.webView).webViewClient }

    /**
     * Reports a main-frame redirect GET with no gesture, as a server redirect would.
     */
    private fun request(link: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(link)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun firstRedirectIsSavedAsTheMirror() {
        val client = render()
        assertEquals(URL_DEF_VALUE, activity.webView.url)
        assertEquals("https", Uri.parse(activity.webView.url).scheme)
        // Returning false lets the WebView load the redirect itself. The later "/page" redirect
        // leaves the saved mirror at the first URL.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://mirror1.example/")))
        client.shouldOverrideUrlLoading(activity.webView, request("https://mirror1.example/page"))
        assertEquals("https://mirror1.example/", preference.mirror)
    }

    @Test fun anUnchangedMirrorReopensTheLastPageAfterOneSecond() {
        preference.mirror = "https://mirror1.example/"
        preference.lastUrl = "https://mirror1.example/last"
        val client = render()
        client.shouldOverrideUrlLoading(activity.webView, request("https://mirror1.example/"))
        // A redirect equal to the saved mirror reopens lastUrl after a delay. At 999 ms the page
        // is still URL_DEF_VALUE, and 1 ms more loads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(URL_DEF_VALUE, activity.webView.url)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals("https://mirror1.example/last", activity.webView.url)
    }

    @Test fun otherSchemesOpenAnIntentAndSslErrorsCancel() {
        val client = render()
        // Non-http schemes are handled by the app: the call returns true and starts ACTION_VIEW
        // with the same data. No mirror is saved.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:123")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("tel:123", intent.dataString)
        assertEquals(null, preference.mirror)
        // Makes Robolectric require a matching activity. "nohandler:" has none, and the call must
        // still return true rather than let the failure escape.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("nohandler:123")))

        var cancelled = false
        // The handler only records cancel; the SslError is null because the client is expected to
        // cancel without reading it.
        client.onReceivedSslError(activity.webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
    }

    @Test fun styleAndScriptAreInjectedIntoEachPage() {
        File(activity.filesDir, "style.css").writeText("body { color: red; }")
        // The newline after "// one" matters: the test shows it encoded as %0A. That keeps the
        // comment from swallowing alert(a) once the one-line URL runs.
        File(activity.filesDir, "script.js").writeText("var a = 1; // one\nalert(a);\n")
        val client = render()
        val scripts = Shadow.extract<DeviceWebView>(activity.webView).scripts
        // A resource load injects the style first, wrapped in base64 and decoded with atob in the
        // page, then the script.
        client.onLoadResource(activity.webView, "https://site.example/logo.png")
        val encoded = Base64.getEncoder().encodeToString("body { color: red; }".toByteArray())
        assertTrue(scripts[0].contains("document.createElement('style')"))
        assertTrue(scripts[0].contains("style.innerHTML = window.atob('$encoded')"))
        assertEquals("javascript:(function(){var a = 1; // one%0Aalert(a);%0A})()", scripts[1])
        // A finished page injects the same script again, as a third entry.
        client.onPageFinished(activity.webView, "https://site.example/")
        assertEquals(scripts[1], scripts[2])
    }

    @Test fun loadScreenHidesForGoodOnceAPageIsVisible() {
        val client = render()
        // Hidden by hand first, so the test can see that onPageStarted shows it.
        activity.loadScreen.visibility = View.GONE
        client.onPageStarted(activity.webView, "https://site.example/", null)
        assertEquals(View.VISIBLE, activity.loadScreen.visibility)
        client.onPageCommitVisible(activity.webView, "https://site.example/")
        assertEquals(View.GONE, activity.loadScreen.visibility)
        // After one page has committed, later page starts leave the load screen hidden.
        client.onPageStarted(activity.webView, "https://site.example/next", null)
        assertEquals(View.GONE, activity.loadScreen.visibility)
    }

    @Test fun finishedPagesOfTheHostAndPauseSaveTheLastUrl() {
        val client = render()
        for (page in listOf("https://site.example/one", "https://other.example/two")) {
            activity.webView.loadUrl(page)
            // The host comes from the first finished page. Pages on another host, like
            // other.example, don't update lastUrl.
            client.onPageFinished(activity.webView, page)
        }
        assertEquals("site.example", preference.host)
        assertEquals("https://site.example/one", preference.lastUrl)
        activity.webView.loadUrl("https://site.example/three")
        // Pausing saves the web view's current URL even though no page finished.
        controller.pause()
        assertEquals("https://site.example/three", preference.lastUrl)
        activity.webView.loadUrl("about:blank")
        // about:blank finishing leaves the saved last URL unchanged.
        client.onPageFinished(activity.webView, "about:blank")
        assertEquals("https://site.example/three", preference.lastUrl)
    }

    @Test fun backGoesBackInHistoryOrShowsAToast() {
        // With empty history, back shows a toast instead of leaving.
        activity.onBackPressed()
        assertEquals("No History Available", ShadowToast.getTextOfLatestToast())
        shadowOf(activity.webView).pushEntryToHistory("https://site.example/one")
        shadowOf(activity.webView).pushEntryToHistory("https://site.example/two")
        activity.onBackPressed()
        // With two history entries, one back press calls goBack exactly once.
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
    }
}
