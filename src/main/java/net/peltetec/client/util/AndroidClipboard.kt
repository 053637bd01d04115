/*
 * Adapts the platform ClipboardManager to ClipboardPort: set writes a plain-text clip flagged as
 * sensitive, current reads back the clip's label and the first item's text, and clear empties the
 * primary clip. If the manager is missing, writes and clears do nothing and reads return null.
 */
package net.peltetec.client.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle

/** The clipboard port over the platform clipboard. */
class AndroidClipboard(context: Context) : ClipboardPort {
    /**
     * Nullable because getSystemService may return null; each method then skips its work instead
     * of throwing.
     */
    private val manager: ClipboardManager? =
        context.getSystemService(ClipboardManager::class.java)

    override fun set(label: String, text: String) {
        val clip = ClipData.newPlainText(label, text)
        // Mark the clip as sensitive so the platform can keep it out of previews.
        clip.description.extras = PersistableBundle().apply {
            putBoolean("android.content.extra.IS_SENSITIVE", true)
        }
        manager?.setPrimaryClip(clip)
    }

    override fun current(): Pair<String, String>? {
        val clip = manager?.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        val label = clip.description?.label?.toString() ?: return null
        val text = clip.getItemAt(0).text?.toString() ?: return null
        return label to text
    }

    override fun clear() {
        manager?.clearPrimaryClip()
    }
}
