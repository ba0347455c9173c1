/*
 * Drives MainActivity's download chain against an UpdateServer that serves a temporary folder per
 * test. Each test writes files under BASE_PATH, starts the activity, then calls settle to run the
 * main looper until the expected result shows. The tests check this order: style.css, then
 * script.js, then latest_version.txt. A failed ask is retried after 1 s, for up to five asks per
 * file. A newer version opens a dialog, whose Update button downloads inkabet.apk and starts an
 * install intent. The other outcomes load URL_DEF_VALUE or end on "No internet connection".
 */
package com.milevel.inkabet_pe

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import kotlinx.android.synthetic.main.activity_main.progressBar
import kotlinx.android.synthetic.main.activity_main.tv_logUpdate
import kotlinx.android.synthetic.main.activity_main.webView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.UpdateServer
import stubs.settle

/** Jobs 2-4 against the stub update server. */
@RunWith(RobolectricTestRunner::class)
class UpdateDownloaderTest {

    /**
     * Made fresh for each test, so files served in one test never reach the next.
     */
    @get:Rule val served = TemporaryFolder()
    private lateinit var server: UpdateServer

    @Before fun startServer() {
        server = UpdateServer(served.root)
        server.start()
    }

    @After fun stopServer() = server.shutdown()

    /**
     * Paths are relative to BASE_PATH; for example, "assets/style.css" needs root/BASE_PATH/assets
     * created first.
     */
    private fun serve(path: String, text: String) =
        File(served.root, BASE_PATH + path).apply { parentFile!!.mkdirs() }.writeText(text)

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Counts exact path matches. The server drops any query string before recording, so a query
     * does not split the count.
     */
    private fun asked(path: String) = server.requests.count { it == BASE_PATH + path }

    /** Runs the retry that a failed answer put off, after checking that it waits 1 s. */
    private fun retry() {
        val looper = shadowOf(Looper.getMainLooper())
        // Waits until a task is queued in the future, meaning the retry has been posted. Only then
        // does it check the delay is exactly 1000 ms and advance the clock to run it.
        settle { looper.nextScheduledTaskTime.toMillis() > SystemClock.uptimeMillis() }
        assertEquals(1000, looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis())
        looper.idleFor(Duration.ofSeconds(1))
    }

    /** Waits for [count] failed asks for [path], each a retry of the one before. */
    private fun failedAsks(path: String, count: Int) {
        // For count 3: wait for ask 1, retry, wait for ask 2, retry, wait for ask 3. The retry
        // after the last failure is not run here.
        for (n in 1..count) {
            if (n > 1) retry()
            settle { asked(path) == n }
        }
    }

    @Test fun styleAndScriptAreSavedIntoFilesDir() {
        serve("assets/style.css", "body { color: red; }")
        serve("assets/script.js", "alert(1);")
        val activity = start()
        // The web view reaching URL_DEF_VALUE shows the chain has finished, so both files are
        // already written.
        settle { activity.webView.url == URL_DEF_VALUE }
        assertEquals("body { color: red; }", File(activity.filesDir, "style.css").readText())
        assertEquals("alert(1);", File(activity.filesDir, "script.js").readText())
    }

    @Test fun missingStyleWithNoSavedCopyEndsOnNoConnection() {
        val activity = start()
        // With no saved copy, five failed style asks end the chain before script.js is ever asked
        // for.
        failedAsks("assets/style.css", 5)
        settle { activity.progressBar.visibility == View.GONE }
        assertEquals("No internet connection", activity.tv_logUpdate.text.toString())
        assertEquals(0, asked("assets/script.js"))
    }

    @Test fun scriptHasItsOwnFiveAsksAfterStyleRetries() {
        val activity = start()
        failedAsks("assets/style.css", 2)
        // An empty file still counts as a successful download. The third style ask succeeds, and
        // script.js then gets a full five asks of its own rather than the three left over.
        serve("assets/style.css", "")
        retry()
        failedAsks("assets/script.js", 5)
        settle { activity.progressBar.visibility == View.GONE }
        assertEquals("No internet connection", activity.tv_logUpdate.text.toString())
    }

    @Test fun missingFilesWithSavedCopiesGoOnToTheVersionCheck() {
        // buildActivity alone runs no lifecycle, so filesDir can be seeded before setup starts the
        // chain.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        File(controller.get().filesDir, "style.css").writeText("saved css")
        File(controller.get().filesDir, "script.js").writeText("saved js")
        serve("latest_version.txt", "1.0")
        val activity = controller.setup().get()
        failedAsks("assets/style.css", 5)
        failedAsks("assets/script.js", 5)
        settle { activity.webView.url == URL_DEF_VALUE }
        assertEquals("saved css", File(activity.filesDir, "style.css").readText())
        // When saved copies stand in for failed downloads, the log line is expected to stay empty.
        assertEquals("", activity.tv_logUpdate.text.toString())
    }

    @Test fun newerVersionOpensTheDialogAndUpdateInstallsTheApk() {
        serve("assets/style.css", "")
        serve("assets/script.js", "")
        // The trailing newline still reads as newer than "1.0". The file is saved verbatim in the
        // UPDATE external folder.
        serve("latest_version.txt", "1.1\n")
        serve("inkabet.apk", "apk bytes")
        val activity = start()
        settle { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("1.1\n", File(activity.getExternalFilesDir("UPDATE"), "latest_version.txt").readText())
        assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // The page is not loaded while the dialog waits for a choice.
        assertEquals(null, activity.webView.url)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("apk bytes", File(activity.getExternalFilesDir("UPDATE"), "update.apk").readText())
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.milevel.inkabet_pe.provider/update/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test fun olderOrUnreadableVersionRendersTheWebView() {
        serve("assets/style.css", "")
        serve("assets/script.js", "")
        for (version in listOf("0.9.9", "not a version")) {
            serve("latest_version.txt", version)
            val activity = start()
            // Settles on either outcome, so a wrongly shown dialog fails the assertion below
            // instead of timing out.
            settle { ShadowDialog.getLatestDialog() != null || activity.webView.url != null }
            assertEquals(URL_DEF_VALUE, activity.webView.url)
        }
    }

    @Test fun failedApkDownloadRendersTheWebView() {
        serve("assets/style.css", "")
        serve("assets/script.js", "")
        serve("latest_version.txt", "1.1")
        val activity = start()
        settle { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // inkabet.apk is not served, so its single ask gets 404, after which the page is still
        // loaded.
        settle { asked("inkabet.apk") == 1 }
        settle { activity.webView.url == URL_DEF_VALUE }
    }

    @Test fun exitFinishesTheActivity() {
        serve("assets/style.css", "")
        serve("assets/script.js", "")
        serve("latest_version.txt", "1.1")
        val activity = start()
        settle { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Runs the work the click posted before checking that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
