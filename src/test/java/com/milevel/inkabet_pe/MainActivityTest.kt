/*
 * Checks the start screen with no active network. goOffline clears the network, Robolectric
 * creates and resumes MainActivity, and the test reads the views through the activity_main view
 * properties. WebViewTest also calls goOffline before its setup.
 */
package com.milevel.inkabet_pe

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import kotlinx.android.synthetic.main.activity_main.progressBar
import kotlinx.android.synthetic.main.activity_main.tv_logUpdate
import kotlinx.android.synthetic.main.activity_main.tv_version
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startScreenOfflineShowsVersionAndNoConnection() {
        // Runs before buildActivity, so the activity already sees no network while it starts.
        goOffline()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("1.0", activity.tv_version.text.toString())
        assertEquals(View.GONE, activity.progressBar.visibility)
        assertEquals("No internet connection", activity.tv_logUpdate.text.toString())
        assertEquals(activity.getColor(R.color.colorStatusBar), activity.window.statusBarColor)
    }
}

/** Makes the device offline before an activity starts. */
fun goOffline() {
    val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With null network info, isNetworkAvailable gets null from the safe call, and null == true is
    // false.
    shadowOf(manager).setActiveNetworkInfo(null)
}
