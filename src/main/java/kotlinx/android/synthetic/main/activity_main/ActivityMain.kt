// Stands in for the view properties that Kotlin Android Extensions generated for layout
// activity_main (its compiler plugin is gone from current Kotlin): one per view, by id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.milevel.inkabet_pe.R

/**
 * Each read calls findViewById again, with no caching. If the layout lacks the id, the null meets
 * a non-null type and throws.
 */
val Activity.webView: WebView get() = findViewById(R.id.webView)
val Activity.loadScreen: LinearLayout get() = findViewById(R.id.loadScreen)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val Activity.tv_logUpdate: TextView get() = findViewById(R.id.tv_logUpdate)
val Activity.tv_version: TextView get() = findViewById(R.id.tv_version)
