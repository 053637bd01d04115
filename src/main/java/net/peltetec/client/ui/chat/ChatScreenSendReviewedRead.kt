package net.peltetec.client.ui.chat

import android.content.ContentResolver
import net.peltetec.client.service.media.PickedUri
import net.peltetec.client.service.storage.BoundedRead
import net.peltetec.client.service.storage.ReadOutcome

/** Reads the picked photo through the bounded read, capped at 64 MiB. */
fun chatScreenSendReviewedRead(resolver: ContentResolver, p: Pending): ReadOutcome =
    BoundedRead.read(
        open = { resolver.openInputStream((p as Pending.Photo).uri) },
        limit = PHOTO_PICK_LIMIT,
        knownSize = PickedUri.knownSize(resolver, (p as Pending.Photo).uri))
