package net.peltetec.client.ui.chat

import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.peltetec.client.service.media.PickedUri

/** Adopt a picked photo as the pending item, or set an error. The source is checked against its
 *  resolved package off the main thread — see [PickedUri]. */
internal suspend fun chatScreenPickPhoto(
    uri: Uri,
    own: String,
    packages: PackageManager,
    pending: MutableState<Pending?>,
    error: MutableState<String?>,
) {
    val ok =
        withContext(Dispatchers.IO) {
            PickedUri.accepted(uri, own, ChatScreenPickPhotoPackage(packages))
        }
    // On rejection the existing pending item is left as it was, and only the error is set.
    if (ok) pending.value = replacePending(pending.value, Pending.Photo(uri))
    else error.value = "Couldn't prepare this photo"
}
