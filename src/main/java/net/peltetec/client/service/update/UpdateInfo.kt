package net.peltetec.client.service.update

import java.time.Instant

/** Describes an available update. */
data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String?,
    val expires: Instant,
)
