package net.peltetec.client.ui.chat

import android.content.Context
import android.net.Uri

import net.peltetec.client.service.AppGraph

/**
 * The picked file is only described here; whether core blocks it is decided from the sanitised
 * name alone.
 */
suspend fun describePickedUpload(
    context: Context,
    uri: Uri,
    graph: AppGraph,
    asPhoto: Boolean,
): Described = describePicked(
    context = context,
    uri = uri,
    sanitise = graph.core::sanitiseFileName,
    asPhoto = asPhoto,
    isBlockedName = { name ->
        blockedByCore {
            // Only the name is checked here; an empty payload stands in for the bytes.
            graph.core.fileCheck(name, ByteArray(0))
        }
    },
)
