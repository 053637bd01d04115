// Stand-in for the update host that UpdateChecker reads (https://assets.updates.example/android/):
// an HTTPS server on 127.0.0.1 serving latest.json, its detached Ed25519 signature latest.json.sig
// and the package the manifest names. The JVM reaches it by name through a hosts file
// (-Djdk.net.hosts.file) and trusts its self-signed certificate through a trust store
// (-Djavax.net.ssl.trustStore); both lie in the folder that keys() fills and the launcher and the
// tests hand the JVM. It signs with a key it makes itself: the release key the app pins is not
// here, so the app's check refuses the manifest, as it must refuse any key but that one.
//
// Start: `UpdateServer FOLDER [PORT]` as main class (the command is in README.md), 443 by default,
// the port the update URLs name; `UpdateServer keys FOLDER` only makes the folder's files (the
// build does this before the tests). Tests: `UpdateServer.start(folder)`, then `served`, `close()`.
package net.peltetec.client.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.system.exitProcess

class UpdateServer private constructor(private val server: HttpsServer) : Closeable {
    /** The paths asked for, in order. */
    val served = CopyOnWriteArrayList<String>()

    private val signing = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    // A version above the installed one, valid for a week: the update the check would offer.
    private val apk = "pelteTec stand-in package 9999".toByteArray()
    private val manifest = ("{\"versionName\":\"99.0\",\"versionCode\":9999,\"url\":\"https://$HOST$APK_PATH\"," +
        "\"sha256\":\"${MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }}\"," +
        "\"size\":${apk.size},\"expires\":\"${Instant.now().plus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)}\"," +
        "\"notes\":\"Served by the update stand-in.\"}").toByteArray()
    private val signature = Signature.getInstance("Ed25519").run {
        initSign(signing.private)
        update(manifest)
        Base64.getEncoder().encode(sign())
    }

    init {
        mapOf(MANIFEST_PATH to manifest, "$MANIFEST_PATH.sig" to signature, APK_PATH to apk).forEach { (path, body) ->
            server.createContext(path) { exchange ->
                served += exchange.requestURI.path
                try {
                    if (exchange.requestURI.path != path) {
                        exchange.sendResponseHeaders(404, -1)
                    } else {
                        exchange.sendResponseHeaders(200, body.size.toLong())
                        exchange.responseBody.write(body)
                    }
                } finally {
                    exchange.close()
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        /** The host the update URLs name (UpdateChecker.UPDATE_HOST). */
        const val HOST = "assets.updates.example"
        private const val MANIFEST_PATH = "/android/latest.json"
        private const val APK_PATH = "/android/pelteTec-99.0.apk"
        private const val ALIAS = "update"
        private const val PASSWORD = "update-stand-in"

        /**
         * Makes [folder]'s files where missing: server.p12 (a key and a self-signed certificate for
         * [HOST], by keytool), trust.jks (that certificate, for javax.net.ssl.trustStore) and hosts
         * (for jdk.net.hosts.file: [HOST] and localhost on 127.0.0.1, and this machine's name, which
         * the JVM otherwise can no longer look up).
         */
        fun keys(folder: File) {
            folder.mkdirs()
            val server = File(folder, "server.p12")
            if (!server.isFile) {
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val p = ProcessBuilder(
                    keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=$HOST", "-ext", "san=dns:$HOST", "-validity", "3650",
                    "-keystore", server.path, "-storetype", "PKCS12", "-storepass", PASSWORD,
                ).redirectErrorStream(true).start()
                val out = p.inputStream.readBytes().decodeToString()
                check(p.waitFor() == 0) { out }
            }
            val trust = File(folder, "trust.jks")
            if (!trust.isFile) {
                val store = KeyStore.getInstance("JKS").apply { load(null, null) }
                store.setCertificateEntry(ALIAS, serverStore(server).getCertificate(ALIAS))
                // A trust store holds no secret: it is read without a password.
                trust.outputStream().use { store.store(it, CharArray(0)) }
            }
            val hosts = File(folder, "hosts")
            if (!hosts.isFile) {
                val machine = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
                hosts.writeText("127.0.0.1 $HOST localhost${machine?.let { " $it" }.orEmpty()}\n")
            }
        }

        private fun serverStore(file: File) =
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }

        /** Serves on 127.0.0.1:[port] with [folder]'s key, made first where missing. */
        fun start(folder: File, port: Int = 443): UpdateServer {
            keys(folder)
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(serverStore(File(folder, "server.p12")), PASSWORD.toCharArray())
            val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            server.httpsConfigurator = HttpsConfigurator(tls)
            return UpdateServer(server)
        }

        /** `UpdateServer FOLDER [PORT]` serves; `UpdateServer keys FOLDER` makes the files only. */
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.size == 2 && args[0] == "keys") return keys(File(args[1]))
            val folder = args.getOrNull(0)?.let(::File)
            val port = args.getOrNull(1)?.toIntOrNull() ?: 443
            if (folder == null) {
                System.err.println("usage: UpdateServer FOLDER [PORT] | UpdateServer keys FOLDER")
                exitProcess(2)
            }
            start(folder, port)
            println("pelteTec update stand-in on https://$HOST (127.0.0.1:$port), files in $folder")
        }
    }
}
