/*
 * A base WebView client that refuses pages with certificate errors and sends non-http(s) links to
 * other apps. MainActivity subclasses it and repeats the link check in its own override.
 */
package com.milevel.inkabet_pe

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

open class MyWebViewClient: WebViewClient() {
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler,
                                    error: SslError?) {
        // Any certificate error cancels the load, with no way to proceed. The subclass keeps this
        // behaviour.
        handler.cancel()

    }
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        var overrideUrl = false
        if (!request.url.toString().startsWith("http:")
            && !request.url.toString().startsWith("https:")
        ) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString()))
            try {
                view.context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
            // This is set even when no app accepted the intent.
            overrideUrl = true
        }
        return overrideUrl
    }
}
