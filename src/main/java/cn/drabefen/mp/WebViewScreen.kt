/*
 * Hosts the web app in a WebView with JavaScript and DOM storage on, and gives its pages a print
 * bridge. A page calls window.Android.print(content), and the bridge builds the full HTML on
 * handlerThread. Back on the main thread it loads that HTML into a fresh off-screen WebView. When
 * that page finishes, the bridge sends the WebView's print adapter to PrintManager under the app
 * name.
 */
package cn.drabefen.mp

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.runBlocking

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(
    url: String,
    modifier: Modifier = Modifier
) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // Tests find this WebView by the tag, so it must stay in step with theirs.
                tag = "webViewTag"
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = WebViewClient() // 链接在应用内打开
                addJavascriptInterface(PrintBridge(context), "Android")
                loadUrl(url)
            }
        },
        modifier = modifier
    )
}

/** The page's window.Android: puts the content into the print template and hands it to Android printing. */
class PrintBridge(private val context: Context) {
    // Held until its document adapter has gone to PrintManager.
    var printWebView: WebView? = null

    @JavascriptInterface
    fun print(content: String) {
        // @JavascriptInterface methods are called on a WebView background thread, so the blocking
        // template build goes to handlerThread. Its result is posted to the main looper, where
        // WebViews are created and used.
        Handler(handlerThread.looper).post {
            val html = runBlocking { TemplateManager(context).createPrintableHtml(content) }
            Handler(Looper.getMainLooper()).post { printHtml(html) }
        }
    }

    private fun printHtml(html: String) {
        printWebView = WebView(context).apply {
            webViewClient = object : WebViewClient() {
                // Printing waits for onPageFinished so the adapter sees the loaded template rather
                // than an empty page.
                override fun onPageFinished(view: WebView, url: String?) {
                    val jobName = context.getString(R.string.app_name)
                    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    printManager.print(jobName, view.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
                    printWebView = null
                }
            }
            loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }
}
