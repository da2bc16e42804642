/*
 * Stand-in for Call-Me's update server (updates.example and scoreapp.example), for runs on this
 * machine: an HTTPS server on 127.0.0.1:443 that serves /updates/latest.json and the APK that it
 * names under /downloads/, an APK packaged by aapt from the app's own manifest. The test JVM reaches
 * it through stubs/hosts (-Djdk.net.hosts.file) and trusts the certificate that
 * build/android-resources.sh makes (-Djavax.net.ssl.trustStore); AppUpdater's URLs stay as written.
 */
package com.daldemex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(versionCode: Long) : AutoCloseable {
    val apkName = "callme-$versionCode.apk"
    val apk = buildApk("com.daldemex.app", versionCode)
    /** The bytes sent for the APK; a run may swap in a tampered copy. */
    var download: ByteArray = apk
    /** The release manifest, with the SHA-256 of the APK that was built. */
    var manifest = """{"versionCode":$versionCode,"versionName":"$versionCode.0",""" +
        """"apkUrl":"https://scoreapp.example/downloads/$apkName","sha256":"${sha256(apk)}",""" +
        """"notes":"Mejoras de estabilidad y nuevos estilos"}"""
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/updates/latest.json") { send(it, manifest.toByteArray(), "application/json") }
        createContext("/downloads/") {
            if (it.requestURI.path == "/downloads/$apkName") send(it, download, "application/vnd.android.package-archive")
            else send(it, ByteArray(0), "text/plain", 404)
        }
        start()
    }

    private fun send(exchange: HttpExchange, body: ByteArray, type: String, status: Int = 200) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)

    companion object {
        private const val PASSWORD = "callme-stub"

        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** Packages the app's manifest and resources with aapt under the given package and version code. */
        fun buildApk(packageName: String, versionCode: Long): ByteArray {
            val folder = Files.createTempDirectory("callme-apk").toFile()
            try {
                File(folder, "AndroidManifest.xml").writeText(File("src/main/AndroidManifest.xml").readText()
                    .replace(Regex("""android:versionCode="\d+""""), """android:versionCode="$versionCode"""")
                    .replace(Regex("""android:versionName="[^"]*""""), """android:versionName="$versionCode.0""""))
                val apk = File(folder, "update.apk")
                val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "$folder/AndroidManifest.xml", "-S", "src/main/res",
                    "-I", "/usr/share/android-framework-res/framework-res.apk", "--rename-manifest-package", packageName,
                    "-F", apk.path).redirectErrorStream(true).start()
                val output = aapt.inputStream.bufferedReader().readText()
                check(aapt.waitFor() == 0) { output }
                return apk.readBytes()
            } finally {
                folder.deleteRecursively()
            }
        }

        private fun sslContext(): SSLContext {
            val keys = KeyStore.getInstance("PKCS12")
            File("target/stub-server/server.p12").inputStream().use { keys.load(it, PASSWORD.toCharArray()) }
            val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            factory.init(keys, PASSWORD.toCharArray())
            return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
        }
    }
}
