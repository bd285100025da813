/*
 * Tests how TemplateManager picks the print template. A fetched template replaces the cache only
 * when its version is numerically higher. With no server it uses the cache, or a built-in page
 * when there is none.
 */
package cn.drabefen.mp

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.TemplateServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TemplateManagerTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val manager by lazy { TemplateManager(context) }

    private fun template(version: String) = "<!-- TemplateVersion: $version --><!--CONTENT_PLACEHOLDER-->"

    private fun print() = runBlocking { manager.createPrintableHtml("<p>x</p>") }

    private fun printServing(version: String): String {
        val file = File(context.filesDir, "served.html")
        file.writeText(template(version))
        return TemplateServer(file).use { print() }
    }

    @Test
    fun onlyANumericallyHigherVersionReplacesTheCache() {
        printServing("9")
        assertEquals("<!-- TemplateVersion: 10 --><p>x</p>", printServing("10"))
        // Version 10 replaced cached 9 although "10" sorts before "9" as text; 2.5 is still used
        // for this print but leaves the cache and last version at 10.
        assertEquals("<!-- TemplateVersion: 2.5 --><p>x</p>", printServing("2.5"))
        assertEquals("10", manager.getLastVersion())
        assertEquals(template("10"), File(context.cacheDir, "print_template_cache.html").readText())
    }

    @Test
    fun serverDownFallsBackToCacheThenToBuiltInPage() {
        // With no server and no cache yet, the built-in page wraps the content in its body.
        assertTrue(print().contains("<body><p>x</p></body>"))
        printServing("1")
        assertEquals("<!-- TemplateVersion: 1 --><p>x</p>", print())
    }
}
