// The start: runs the app here as a user would. Serves stubs/files with the stub update server,
// creates MainActivity in Robolectric (Android's stand-in) as Android would, runs the main looper
// until the update chain settles, and prints what the screen shows.
package stubs

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.milevel.inkabet_pe.MainActivity
import java.io.File
import kotlinx.android.synthetic.main.activity_main.progressBar
import kotlinx.android.synthetic.main.activity_main.tv_logUpdate
import kotlinx.android.synthetic.main.activity_main.tv_version
import kotlinx.android.synthetic.main.activity_main.webView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val server = UpdateServer(File("stubs/files"))
        server.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            settle { ShadowDialog.getLatestDialog() != null || activity.webView.url != null || activity.progressBar.visibility == View.GONE }
            println("tv_version:   " + activity.tv_version.text)
            println("tv_logUpdate: " + activity.tv_logUpdate.text)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
            if (dialog != null) {
                println("dialog:       " + dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text +
                    " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).text + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text + "]")
            }
            println("web view:     " + activity.webView.url)
        } finally {
            server.shutdown()
        }
    }
}

/** Runs the main looper until [done] holds; fails after 10 s. */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "the main looper did not settle in 10 s" }
        Thread.sleep(20)
    }
}
