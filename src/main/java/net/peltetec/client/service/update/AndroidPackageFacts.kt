/*
 * Reads the package name, version code and signing-certificate digests of a downloaded APK, plus
 * the signer digests of the running app, both through PackageManager with
 * GET_SIGNING_CERTIFICATES.
 */
package net.peltetec.client.service.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import java.security.MessageDigest
import net.peltetec.client.util.toHex

/** Android package/signature facts from PackageManager. */
class AndroidPackageFacts(private val context: Context) : PackageFacts {
    override fun archive(file: File): ArchiveFacts? {
        val flags = PackageManager.GET_SIGNING_CERTIFICATES
        // If the archive cannot be parsed or has no package name, the result is null rather than
        // partial facts.
        val info = context.packageManager.getPackageArchiveInfo(file.path, flags) ?: return null
        val pkg = info.packageName ?: return null
        return ArchiveFacts(pkg, info.longVersionCode, signers(info))
    }

    /**
     * Any lookup failure gives an empty set instead of throwing.
     */
    override fun installedSigners(): Set<String> = try {
        val info = context.packageManager.getPackageInfo(
            context.packageName, PackageManager.GET_SIGNING_CERTIFICATES,
        )
        signers(info)
    } catch (_: Exception) {
        emptySet()
    }

    /**
     * Each apkContentsSigners certificate is hashed with SHA-256 and passed through toHex; a
     * missing signingInfo gives an empty set.
     */
    private fun signers(info: PackageInfo): Set<String> =
        (info.signingInfo?.apkContentsSigners ?: emptyArray())
            .map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).toHex() }
            .toSet()
}
