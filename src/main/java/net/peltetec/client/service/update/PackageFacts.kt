package net.peltetec.client.service.update

import java.io.File

/** Package and installed-app signing facts. */
interface PackageFacts {
    /**
     * Returns null when the file is not a readable package.
     */
    fun archive(file: File): ArchiveFacts?
    fun installedSigners(): Set<String>
}
