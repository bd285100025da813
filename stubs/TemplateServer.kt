// Stand-in for the template server https://mp-print.example/bz_print.html: serves a template file over HTTPS on
// port 443 with the keystore named by javax.net.ssl.trustStore; jdk.net.hosts.file sends the host name here.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class TemplateServer(template: File) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(443), 0).apply {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance(File(System.getProperty("javax.net.ssl.trustStore")), password)
        val keys = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, password) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        createContext("/bz_print.html") { exchange ->
            val body = template.readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    override fun close() = server.stop(0)
}
