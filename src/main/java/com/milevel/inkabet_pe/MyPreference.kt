/*
 * Wraps one private SharedPreferences file that holds the last visited URL, the page host and the
 * mirror URL. Each value is saved asynchronously with apply through one shared editor.
 */
package com.milevel.inkabet_pe

import android.content.Context

private const val PREFERENCE_NAME = "SharedPreferenceExample"

private const val PREFERENCE_LAST_URL = "LastUrl"

private const val PREFERENCE_HOST = "host"

private const val GETMIRROR = "getmirror"

class MyPreference(context: Context) {

    private val preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    private val editor = preference.edit()

    /**
     * Falls back to the lookup URL when nothing is stored, while host and mirror fall back to
     * null.
     */
    var lastUrl: String?
        get() = preference.getString(PREFERENCE_LAST_URL, URL_DEF_VALUE)
        set(url) {
            editor.putString(PREFERENCE_LAST_URL, url)
            editor.apply()
        }

    var host: String?
        get() = preference.getString(PREFERENCE_HOST, null)
        set(host) {
            editor.putString(PREFERENCE_HOST, host)
            editor.apply()
        }

    var mirror: String?
        get() = preference.getString(GETMIRROR, null)
        set(mirror) {
            editor.putString(GETMIRROR, mirror)
            editor.apply()
        }
}
