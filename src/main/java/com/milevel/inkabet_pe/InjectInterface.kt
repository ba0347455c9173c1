/*
 * Reads a stylesheet or a script from the app's private files directory and runs it in the current
 * WebView page through a javascript: URL. The CSS is Base64-encoded and then decoded by the page
 * into a new style element appended to head. The JS is joined line by line into the body of a
 * self-calling function.
 */
package com.milevel.inkabet_pe

import android.content.Context
import android.util.Base64
import android.webkit.WebView
import java.io.File
import java.io.FileInputStream

class InjectInterface(private val context: Context){

    fun injectCSS(view: WebView, cssName: String) {
        try {
            val inputStream = FileInputStream(File(context.filesDir.toString() + File.separator + cssName))
            // available() sizes the buffer and one read fills it. If the file is missing, the
            // exception is only printed and no style is added.
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            val encoded = Base64.encodeToString(buffer, Base64.NO_WRAP)
            view.loadUrl("javascript:(function() {" +
                "var parent = document.getElementsByTagName('head').item(0);" +
                "var style = document.createElement('style');" +
                "style.type = 'text/css';" +
                // The browser BASE64-decodes the string into the style element
                "style.innerHTML = window.atob('" + encoded + "');" +
                "parent.appendChild(style)" +
                "})()")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun injectJS(view: WebView, jsName: String) {
        var scripts = ""
        try {
            val  bufferedReader = FileInputStream(File(context.filesDir.toString() + File.separator + jsName)).bufferedReader()
            bufferedReader.use { reader ->
                reader.readLines().forEach{
                    scripts+=(it + "%0A")  /** перевод строки в javascript: URL пишется как %0A: URL отбрасывает сам перевод строки */
                }
            }
        } catch (e: Exception) {
        }
        // If the file cannot be read, scripts stays empty and an empty function is still loaded.
        view.loadUrl(
            "javascript:(function(){" +
                    scripts +
                    "})()"
        )
    }

}
