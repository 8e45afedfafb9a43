// Stand-in for the tutoring site, which these machines can't reach: an HTTPS server on port 443
// of this machine (surefire's argLine maps tutoring.example here and trusts its certificate) with
// only the two endpoints the app calls. GET /app_updates/versions.json answers `versions`
// (stubs/test/versions.json unless a run sets other bytes); POST /save_fcm_token.php keeps each
// student_uid/fcm_token pair in `tokens`.
package `in`.eldevel.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Site {
    val shippedVersions: ByteArray = File("stubs/test/versions.json").readBytes()
    @Volatile var versions: ByteArray = shippedVersions
    val versionRequests = CopyOnWriteArrayList<String>()
    val tokens = CopyOnWriteArrayList<Pair<String, String>>()
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/app_updates/versions.json") { exchange ->
                versionRequests.add(exchange.requestURI.toString())
                println("site stand-in: GET ${exchange.requestURI}")
                answer(exchange, versions)
            }
            createContext("/save_fcm_token.php") { exchange ->
                val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&")
                    .filter { it.contains("=") }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                tokens.add(form["student_uid"].orEmpty() to form["fcm_token"].orEmpty())
                println("site stand-in: POST /save_fcm_token.php student_uid=${form["student_uid"]}")
                answer(exchange, "OK".toByteArray())
            }
            start()
        }
    }

    private fun answer(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
