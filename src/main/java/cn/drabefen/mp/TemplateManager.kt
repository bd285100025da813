/*
 * Builds printable HTML by inserting content into a template fetched over HTTPS. It keeps a copy
 * of the newest template in the cache directory and that template's version in shared preferences.
 * createPrintableHtml drives the flow: it calls loadRemoteTemplate, checks the version with
 * isNewer against getLastVersion, updates the cache, then fills in the content placeholder. If no
 * template can be fetched or read, or any step throws, it returns a minimal built-in A4 page
 * instead.
 */
package cn.drabefen.mp

import android.content.Context
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class TemplateManager(private val context: Context) {
    private val prefs by lazy { context.getSharedPreferences("template_prefs", Context.MODE_PRIVATE) }
    private val templateCacheFile by lazy { File(context.cacheDir, "print_template_cache.html") }

    suspend fun createPrintableHtml(content: String): String {
        return try {
            // Both values are null when the request fails in any way.
            val (remoteTemplate, remoteVersion) = loadRemoteTemplate()

            // Versions compare as numbers, part by dot-separated part, so "10" is newer than "9";
            // the cache is written only when the fetched version is higher.
            if (remoteTemplate != null &&
                remoteVersion != null &&
                isNewer(remoteVersion, getLastVersion())
            ) {
                // 仅当远程版本更新时更新缓存
                templateCacheFile.writeText(remoteTemplate)
                prefs.edit().putString("last_version", remoteVersion).apply()
            }

            // 优先使用远程模板，失败时回退到缓存模板
            val finalTemplate = remoteTemplate ?: if (templateCacheFile.exists()) {
                templateCacheFile.readText()
            } else {
                // This return exits the whole function, skipping the placeholder replacement
                // below.
                return createFallbackHtml(content)
            }

            // 替换内容占位符
            finalTemplate.replace("<!--CONTENT_PLACEHOLDER-->", content)

        } catch (e: Exception) {
            // 终极回退方案
            createFallbackHtml(content)
        }
    }

    private suspend fun loadRemoteTemplate(): Pair<String?, String?> {
        return try {
            val url = URL("https://mp-print.example/bz_print.html")
            (url.openConnection() as HttpsURLConnection).run {
                requestMethod = "GET"
                // The connect step may take at most 5 seconds and each read at most 10 seconds
                // before an exception ends in the null pair.
                connectTimeout = 5000
                readTimeout = 10000

                // The version is the text between the TemplateVersion comment opener and the next
                // " -->".
                inputStream.bufferedReader().use { reader ->
                    val content = reader.readText()
                    // 提取版本号逻辑
                    val version = content.substringAfter("<!-- TemplateVersion: ")
                        .substringBefore(" -->")

                    content to version
                }
            }
        } catch (e: Exception) {
            null to null
        }
    }

    private fun createFallbackHtml(content: String): String {
        return """<!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <style>
                    body { font-family: 'SimSun'; line-height: 1.8; }
                    @media print {
                        @page { size: A4; margin: 15mm; }
                        body { font-size: 12pt; }
                    }
                </style>
            </head>
            <body>$content</body>
            </html>"""
    }

    private fun isNewer(version: String, than: String): Boolean {
        // Parts that are not integers count as 0, so "1.x" compares equal to "1.0".
        fun numbers(v: String) = v.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val (parts, lastParts) = numbers(version) to numbers(than)
        for (i in 0 until maxOf(parts.size, lastParts.size)) {
            // Missing parts count as 0. For example, 1.2 against 1.2.0 is equal at every index and
            // returns false, while 1.2.1 against 1.2 differs at index 2 and returns true.
            val diff = parts.getOrElse(i) { 0 }.compareTo(lastParts.getOrElse(i) { 0 })
            if (diff != 0) return diff > 0
        }
        return false
    }

    fun getLastVersion(): String {
        // The default "0" means any fetched version with a nonzero part is newer, which triggers
        // the first cache write.
        return prefs.getString("last_version", "0") ?: "0"
    }
}
