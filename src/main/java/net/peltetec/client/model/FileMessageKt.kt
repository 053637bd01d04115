@file:JvmName("FileMessageKt")

package net.peltetec.client.model

import android.webkit.MimeTypeMap

/**
 * This is the default for every lookup parameter; passing another function keeps MimeTypeMap out
 * of the call.
 */
internal val systemLookup: (String) -> String? = { extension: String ->
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
}

/** The lowercased text after the last dot, or "" when there is none or the name starts or ends with it. */
internal fun extensionOf(name: String): String {
    val dot = name.lastIndexOf('.')
    // dot <= 0 covers both "no dot" (−1) and a leading dot; "a.TXT" gives "txt", "a." gives "".
    if (dot <= 0 || dot == name.length - 1) return ""
    return name.substring(dot + 1).lowercase()
}
