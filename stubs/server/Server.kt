// Stand-in for the app's three servers, music.example (songs and covers to download), cover-server.example
// (covers for the widget) and klangdienst.example (listening reports): one small HTTPS server on this machine.
// It serves the files of a folder (the URL's path names the file) and records each POSTed report. The hosts
// file beside it points the three names at this machine (-Djdk.net.hosts.file); the JVM trusts its certificate
// (-Djavax.net.ssl.trustStore); its key comes from -Dserver.keystore and -Dserver.password.
package server

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Server(private val ordner: File, port: Int = 443) {
    /** The bodies of the POSTed reports, in the order they arrived. */
    val meldungen = CopyOnWriteArrayList<String>()
    private val https = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val passwort = System.getProperty("server.password").toCharArray()
        val schluessel = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("server.keystore")).use { schluessel.load(it, passwort) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(schluessel, passwort) }
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        https.createContext("/") { ex ->
            ex.use {
                if (ex.requestMethod == "POST") {
                    val koerper = ex.requestBody.readBytes().decodeToString()
                    meldungen += koerper
                    println("server: POST ${ex.requestURI.path} $koerper")
                    ex.sendResponseHeaders(204, -1)
                } else {
                    val datei = File(ordner, ex.requestURI.path).canonicalFile
                    if (datei.isFile && datei.path.startsWith(ordner.canonicalPath + File.separator)) {
                        ex.sendResponseHeaders(200, datei.length())
                        datei.inputStream().use { it.copyTo(ex.responseBody) }
                    } else ex.sendResponseHeaders(404, -1)
                }
            }
        }
        https.start()
    }

    fun stop() = https.stop(0)
}
