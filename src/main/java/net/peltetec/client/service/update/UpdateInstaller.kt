package net.peltetec.client.service.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.peltetec.client.util.toHex

/**
 * Lädt die gemeldete APK aus der Release, prüft vor dem Install SHA-256,
 * Paketname, Versionscode und den Signaturfingerabdruck erneut und
 * startet den Aufruf des Android-Paketinstallers.
 */
class UpdateInstaller(
    private val context: Context,
    private val http: UpdateHttp = HttpUpdateTransport,
    private val facts: PackageFacts = AndroidPackageFacts(context),
    private val starter: (Intent) -> Unit = { context.startActivity(it) },
) {
    val updatesDir: File = File(context.cacheDir, "updates")

    /**
     * Geprüfte APK und die Manifestangaben, gegen die sie geprüft wurde.
     * [install] prüft Datei, Archiv und Prüfsumme erneut.
     */
    private class Verified(
        val file: File,
        val info: UpdateInfo,
    )

    // Written on the IO dispatcher and read by install, which may run on another thread.
    @Volatile
    private var verified: Verified? = null

    /**
     * Lädt die APK und prüft sie. Der Fortschritt (0f–1f) geht an
     * [onProgress]. Nach Größengrenze (512 MiB), SHA-256, Paketname,
     * Versionscode und Signaturvergleich liegt eine geprüfte APK bereit,
     * die [install] startet.
     */
    suspend fun download(info: UpdateInfo, onProgress: (Float) -> Unit) = withContext(Dispatchers.IO) {
        // Ein neuer Download verwirft eine zuvor geprüfte APK sofort.
        verified = null
        // The lower bound of 1 keeps the progress division below from dividing by zero.
        if (!UpdateChecker.isAllowedUrl(info.url) || info.size !in 1..UpdateChecker.MAX_APK_BYTES || !SHA256.matches(info.sha256)) {
            throw DownloadException("manifest not usable")
        }
        updatesDir.mkdirs()
        val target = File(updatesDir, apkName(info.versionCode))
        val part = File(updatesDir, apkName(info.versionCode) + PART)
        // Stale files from an earlier attempt must not be appended to or reused.
        target.delete()
        part.delete()
        try {
            http.get(info.url).use { response ->
                if (response.code != 200) throw DownloadException("HTTP ${response.code}")
                // A negative length means the server did not announce one. Only an announced
                // length is compared; the byte count below still enforces the size.
                if (response.contentLength >= 0 && response.contentLength != info.size) {
                    throw DownloadException("length differs from the manifest", verification = true)
                }
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(BUFFER_SIZE)
                var total = 0L
                part.outputStream().use { out ->
                    while (true) {
                        // At most one byte past the announced size is requested. With size 100 and
                        // 100 bytes already read, capacity is 1, so any further byte makes total
                        // 101 and trips the check below.
                        val capacity = minOf(buffer.size.toLong(), info.size + 1 - total).toInt()
                        val read = response.body.read(buffer, 0, capacity)
                        if (read < 0) break
                        total += read
                        if (total > info.size) {
                            throw DownloadException("more bytes than the manifest announced", verification = true)
                        }
                        out.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        onProgress((total.toFloat() / info.size).coerceIn(0f, 1f))
                    }
                }
                if (total != info.size) {
                    throw DownloadException("fewer bytes than the manifest announced", verification = true)
                }
                if (digest.digest().toHex() != info.sha256) {
                    throw DownloadException("APK checksum mismatch", verification = true)
                }
            }
            // The APK gets its final name only after the length and hash match, so a target file
            // is never an unchecked download. Leftover .part files do not match APK_NAME, and
            // cleanup deletes them.
            if (!part.renameTo(target)) throw DownloadException("APK not stored")
            // Archiv vor der Freigabe gegen Paketname, Versionscode und Signatur prüfen.
            checkArchive(target, info)
            verified = Verified(target, info)
            onProgress(1f)
        } catch (e: CancellationException) {
            part.delete()
            target.delete()
            throw e
        } catch (e: DownloadException) {
            part.delete()
            target.delete()
            throw e
        } catch (e: Exception) {
            part.delete()
            target.delete()
            throw DownloadException(e.javaClass.simpleName)
        }
    }

    /** Prüft Paketname, Versionscode und Signaturfingerabdruck des Archivs gegen [info] und die installierte App. */
    private fun checkArchive(target: File, info: UpdateInfo) {
        val archive = facts.archive(target)
            ?: throw DownloadException("not a readable APK", verification = true)
        if (archive.packageName != context.packageName) {
            throw DownloadException("another package", verification = true)
        }
        if (archive.versionCode != info.versionCode.toLong()) {
            throw DownloadException("another version", verification = true)
        }
        val onDevice = facts.installedSigners()
        // Empty sets are rejected first so that an unsigned archive cannot match when the
        // installed signers are also unknown.
        if (onDevice.isEmpty() || archive.signerSha256.isEmpty() || archive.signerSha256 != onDevice) {
            throw DownloadException("another signer", verification = true)
        }
    }

    /**
     * Startet den Android-Paketinstaller für die geprüfte APK, nachdem APK,
     * Versionscode und Zertifikat erneut bestätigt wurden.
     */
    suspend fun install() {
        // Ohne geprüfte APK gibt es nichts zu installieren.
        val verified = verified ?: throw IllegalStateException("no checked update to install")
        val uri = withContext(Dispatchers.IO) {
            try {
                val target = verified.file
                // Die Datei muss unverändert im Updateverzeichnis liegen.
                if (target.canonicalFile.parentFile != updatesDir.canonicalFile ||
                    !target.isFile || target.length() != verified.info.size
                ) {
                    throw DownloadException("update file changed", verification = true)
                }
                if (sha256Hex(target) != verified.info.sha256) {
                    throw DownloadException("update file changed", verification = true)
                }
                checkArchive(target, verified.info)
                FileProvider.getUriForFile(context, context.packageName + ".updates", target)
            } catch (e: Exception) {
                // Eine gescheiterte Prüfung verwirft die APK: aufheben und löschen.
                this@UpdateInstaller.verified = null
                verified.file.delete()
                throw if (e is DownloadException) e else DownloadException(e.javaClass.simpleName)
            }
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI without access to the cache directory.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        starter(intent)
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex()
    }

    /** Öffnet die freigegebene Release-URL im Browser. */
    fun openInBrowser(info: UpdateInfo) {
        if (!UpdateChecker.isAllowedUrl(info.url)) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        starter(intent)
    }

    fun canRequestInstalls(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun unknownSourcesSettingsIntent(): Intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        android.net.Uri.parse("package:${context.packageName}"),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Systemdialog "Installation aus dieser Quelle zulassen" öffnen (API 26+). */
    fun openInstallPermissionSettings() {
        starter(unknownSourcesSettingsIntent())
    }

    /**
     * Entfernt aus dem Updateverzeichnis alle Dateien, die keine APK einer neueren
     * Version als [installedVersionCode] sind.
     */
    fun cleanup(installedVersionCode: Int) {
        for (file in updatesDir.listFiles().orEmpty()) {
            // Up to ten digits can exceed Int, so the value is parsed as Long.
            // "peltetec-9999999999.apk" yields 9999999999 instead of failing.
            val version = APK_NAME.matchEntire(file.name)?.groupValues?.get(1)?.toLongOrNull()
            // A file with the installed version or lower is also deleted.
            if (version == null || version <= installedVersionCode) file.deleteRecursively()
        }
    }

    class DownloadException(message: String, val verification: Boolean = false) : Exception(message)

    companion object {
        /** Dateiname der APK im Updateverzeichnis. */
        fun apkName(versionCode: Int): String = "peltetec-$versionCode.apk"

        private val SHA256 = Regex("^[0-9a-f]{64}$")
        private val APK_NAME = Regex("^peltetec-(\\d{1,10})\\.apk$")
        private const val PART = ".part"
        private const val BUFFER_SIZE = 64 * 1024
    }
}
