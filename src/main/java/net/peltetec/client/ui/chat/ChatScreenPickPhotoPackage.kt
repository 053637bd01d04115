package net.peltetec.client.ui.chat

import android.content.pm.PackageManager

/** Resolves a content authority to the package that provides it, or null if none does. */
internal class ChatScreenPickPhotoPackage(
    private val packages: PackageManager,
) : (String) -> String? {
    /**
     * Flags 0 asks for no extra options. An unknown authority gives null.
     */
    override fun invoke(it: String): String? = packages.resolveContentProvider(it, 0)?.packageName
}
