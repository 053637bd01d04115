package net.peltetec.client.service.update

/** Facts about a downloaded update APK. */
data class ArchiveFacts(
    val packageName: String,
    val versionCode: Long,
    val signerSha256: Set<String>,
)
