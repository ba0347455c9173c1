package com.milevel.inkabet_pe

import android.content.Context
import android.net.ConnectivityManager

/**
 * Class [ConnectionDetector] tells whether the device is online.
 */
class ConnectionDetector {

    /**
     * No active network gives null, which counts as offline, like a disconnected one.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
