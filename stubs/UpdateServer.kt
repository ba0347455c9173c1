// Stands in for the app's update server (https://updates.example), which can't be had here: an
// HTTPS file server on okhttp's mockwebserver that serves the files under a folder by request path
// and answers 404 for a missing one. pom.xml's JVM settings send the app's hosts to 127.0.0.1 and
// trust its certificate (target/stub.p12, made by prepare-android.sh).
package stubs

import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class UpdateServer(private val root: File) {

    private val server = MockWebServer()

    /** The paths asked for, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    fun start() {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.substringBefore('?')
                requests += path
                val file = File(root, path)
                return if (file.isFile) MockResponse().setBody(Buffer().write(file.readBytes()))
                else MockResponse().setResponseCode(404)
            }
        })
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server.useHttps(tls.socketFactory, false)
        server.start(InetAddress.getLoopbackAddress(), 443)
    }

    fun shutdown() = server.shutdown()
}
