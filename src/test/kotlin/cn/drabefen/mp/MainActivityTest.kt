/*
 * Robolectric tests of MainActivity covering the splash delay, the home URL query, back-press
 * handling, the print bridge and the shutdown of handlerThread. Each test builds a fresh activity
 * and idles past the splash to reach the tagged WebView. PrintRecorder replaces
 * PrintManager.print, and TemplateServer answers the template fetch.
 */
package cn.drabefen.mp

import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import stubs.TemplateServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.PrintRecorder::class])
class MainActivityTest {
    /**
     * Shadow of PrintManager whose print only records the job name and returns null, so no print
     * job is made; jobs sits in the companion, shared by every instance and test.
     */
    @Implements(PrintManager::class)
    class PrintRecorder {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes): PrintJob? =
            null.also { jobs += name }

        companion object {
            val jobs = mutableListOf<String>()
        }
    }

    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @After
    fun idle() = mainLooper.idle()

    private fun webView(activity: MainActivity): WebView? =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.findViewWithTag("webViewTag")

    private fun startPastSplash(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // While the splash is up there is no tagged WebView yet; two seconds cover its 1.5-second
        // delay.
        assertNull(webView(activity))
        mainLooper.idleFor(java.time.Duration.ofSeconds(2))
        return activity
    }

    @Test
    fun startLoadsHomePageWithVersionDeviceIdAndRandomNumber() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val home = """https://mp-home\.example/home\.html\?ver=1\.0\.0"""
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "abc123")
        // The URL carries ver=1.0.0, did from ANDROID_ID and an rnd of one to six digits; with
        // ANDROID_ID null, did is left out.
        assertTrue(Regex("$home&did=abc123&rnd=\\d{1,6}").matches(shadowOf(webView(startPastSplash())).lastLoadedUrl))
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, null)
        assertTrue(Regex("$home&rnd=\\d{1,6}").matches(shadowOf(webView(startPastSplash())).lastLoadedUrl))
    }

    @Test
    fun backWalksWebHistoryThenExitsOnSecondPressWithinTwoSeconds() {
        val activity = startPastSplash()
        val web = shadowOf(webView(activity))
        // Two history entries let the first press go back in the page instead of showing a toast.
        web.pushEntryToHistory(web.lastLoadedUrl)
        web.pushEntryToHistory("https://mp-home.example/next.html")
        val back = activity.onBackPressedDispatcher
        back.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertEquals(0, ShadowToast.shownToastCount())

        back.onBackPressed()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        // Waiting over two seconds expires the earlier press, so the next one only shows the toast
        // again and the one after it exits.
        Thread.sleep(2100)
        back.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
        back.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun printPutsContentIntoRemoteTemplateCachesItAndPrints() {
        val template = File("stubs/bz_print.html")
        TemplateServer(template).use {
            val activity = startPastSplash()
            val bridge = shadowOf(webView(activity)).getJavascriptInterface("Android") as PrintBridge
            bridge.print("<p>订单</p>")
            // Polls up to 500 times at 20 ms, about ten seconds, idling the main looper so
            // printHtml, posted from handlerThread, can run.
            for (i in 1..500) if (bridge.printWebView == null) Thread.sleep(20).also { mainLooper.idle() }
            val printView = bridge.printWebView!!
            val html = template.readText().replace("<!--CONTENT_PLACEHOLDER-->", "<p>订单</p>")
            assertEquals(html, shadowOf(printView).lastLoadDataWithBaseURL.data)

            // The shadow WebView loads nothing, so onPageFinished is called by hand to send the
            // job, named after the app.
            shadowOf(printView).webViewClient.onPageFinished(printView, null)
            assertEquals(listOf("MP"), PrintRecorder.jobs)
            assertEquals(template.readText(), File(activity.cacheDir, "print_template_cache.html").readText())
            assertEquals("3", TemplateManager(activity).getLastVersion())
        }
    }

    @Test
    fun closeQuitsHandlerThread() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.destroy()
        // Destroying the activity must quit handlerThread; join waits at most two seconds for it
        // to end.
        handlerThread.join(2000)
        assertFalse(handlerThread.isAlive)
    }
}
