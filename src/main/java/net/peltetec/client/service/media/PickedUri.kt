package net.peltetec.client.service.media

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

/** Checks on content URIs handed back by pickers. Pure URI logic, apart from
 *  the provider lookup and size query the caller supplies. */
object PickedUri {
    /** Whether [uri] is a content URI from another app's provider. The
     *  provider's package is looked up through [providerPackage] only after the
     *  authority checks pass; no answer means no accept. */
    fun accepted(
        uri: Uri,
        ownPackage: String,
        providerPackage: (authority: String) -> String?,
    ): Boolean {
        // A null scheme compares unequal, so scheme-less URIs are rejected.
        if (!uri.scheme.equals(ContentResolver.SCHEME_CONTENT, true)) return false
        // An encoded or userinfo-bearing authority could decode into a
        // different host; reject any '%' or '@' in either form.
        val encodedAuthority = uri.encodedAuthority
        if (encodedAuthority.isNullOrEmpty()) return false
        if (encodedAuthority.contains('%') || encodedAuthority.contains('@')) return false
        val authority = uri.authority.orEmpty()
        if (authority.isEmpty()) return false
        if (authority.contains('@') || authority.contains('%')) return false
        // Case-insensitive name check on our own authorities, before any lookup.
        if (authority.equals(ownPackage, true) || authority.startsWith("$ownPackage.", true)) return false
        // A lookup that throws counts as no answer.
        val provider = try {
            providerPackage(authority)
        } catch (e: Exception) {
            null
        } ?: return false
        // Also catches an own-package provider registered under an unrelated authority.
        return !provider.equals(ownPackage, true)
    }

    /** The size the provider declares for [uri]; null when it is unknown,
     *  negative or the query fails. */
    fun knownSize(resolver: ContentResolver, uri: Uri): Long? = try {
        // A null cursor makes the whole result null.
        resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
            val col = c.getColumnIndex(OpenableColumns.SIZE)
            // No row, no column or a null value all mean the size is unknown.
            if (col < 0 || !c.moveToFirst() || c.isNull(col)) null
            else c.getLong(col).takeIf { it >= 0 }
        }
    } catch (e: Exception) {
        null
    }
}
