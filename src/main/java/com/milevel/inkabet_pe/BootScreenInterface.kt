/*
 * Shows a view until its first hide; after one hideView call, both methods do nothing for this
 * instance.
 */
package com.milevel.inkabet_pe

import android.view.View

class BootScreenInterface {

    private var firstStart = true

    fun showView(view: View) {
        if (firstStart) {
            view.visibility = View.VISIBLE
        }
    }

    fun hideView(view: View) {
        if (firstStart) {
            view.visibility = View.GONE
            firstStart = false
        }
    }
}
