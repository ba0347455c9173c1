package com.milevel.inkabet_pe

import android.net.Uri
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * Class [WebViewInterface] is create WebView.
 * It's render html page.
 */
class WebViewInterface {
    /**
     * Функция настраивает WebView и загружает страницу.
     * @param[view] - WebView
     * @param[url] - ссылка на html страницу
     */
    fun loadUrlInWebView(view: WebView, url: String?) {

        /** параметры WebView  */
        val settings: WebSettings = view.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        view.isVerticalScrollBarEnabled = true
        view.isHorizontalScrollBarEnabled = true
        view.webViewClient = MyWebViewClient()
        /** загружаем url, если он задан  */
        if (url != null) {
            view.loadUrl(url)
        }
    }


    /**
     * Функция для записи url в настройки телефона
     * @param[view] - WebView
     * @param[host] - шаблон для сравнения
     * @param[preference] - запись в sharedPreference
     */
    fun savedLastUrl(view: WebView, host: String, preference: MyPreference) {
        // url is null before the first page loads, and nothing is saved then.
        val url = view.url
        if (url != null) {
            /** разбираем полученную строку WebView.url */
            val uri = Uri.parse(url)
            /** проверяем содержит ли url с шаблон адреса вашего сайта  */
            val uriHost = uri.host
            // contains() matches substrings, so any host containing the pattern, such as a
            // subdomain, is saved. Other hosts leave lastUrl unchanged.
            if (uriHost != null && uriHost.contains(host)) {
                /** сохраняем последний url в память  */
                preference.lastUrl = url
            }
        }
    }
}
