package net.peltetec.client.ui.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.FileCopy
import net.peltetec.client.model.FileKind
import net.peltetec.client.model.FileLimits
import net.peltetec.client.model.FileMime
import net.peltetec.client.model.MessageExpiry
import net.peltetec.client.model.MessageStatus
import net.peltetec.client.model.UntrustedText
import net.peltetec.client.service.media.PickedUri
import net.peltetec.client.service.storage.BoundedRead
import net.peltetec.client.service.storage.ReadOutcome
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

/**
 * A file bubble: a document icon, the middle-truncated name, the type label and
 * time, and the delivery status on outgoing messages. The file's bytes are not
 * read here.
 */
@Composable
fun FileContent(m: ChatMessage) {
    // The stripped name drives both the visible text and the accessibility phrase; the type label
    // below still reads the raw m.text.
    val name = UntrustedText.stripped(m.text)
    val tint = if (m.isFromMe) RC.colors.accentOnMuted else RC.colors.textPrimary
    val meta = if (m.isFromMe) RC.colors.accentOnMutedSecondary else RC.colors.textSecondary
    Row(
        modifier =
            Modifier
                .widthIn(max = 260.dp)
                .background(
                    if (m.isFromMe) RC.colors.accentMuted else RC.colors.surfaceRaised,
                    RoundedCornerShape(RCRadius.bubble),
                ).padding(horizontal = RCSpace.md, vertical = RCSpace.sm)
                // The card is described by one accessibility phrase built from the name.
                .semantics(mergeDescendants = false) {
                    contentDescription = FileCopy.accessibility(name)
                }
                .testTag(if (m.isFromMe) "message.out.file" else "message.in.file"),
        horizontalArrangement = Arrangement.spacedBy(RCSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description of its own because the card already carries one.
        Icon(
            Icons.Outlined.Description,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = tint,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = middleTruncated(name),
                color = tint,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The label may shrink or ellipsise first (weight 1, no fill), so the
            // timestamp is never the thing that yields.
            Row(
                horizontalArrangement = Arrangement.spacedBy(RCSpace.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = FileKind.label(m.text),
                    color = meta,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Spacer(Modifier.size(RCSpace.sm))
                Text(
                    bubbleTime(m.timestampMs),
                    color = meta,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
                // Outgoing files show their delivery status; an expired one shows as not delivered.
                if (m.isFromMe) {
                    // The clock is read at composition, so the expired state updates only when
                    // this bubble recomposes.
                    val expired = MessageExpiry.isExpired(m.status, m.timestampMs, System.currentTimeMillis())
                    MessageStatusIndicator(
                        s = if (expired) MessageStatus.NOT_DELIVERED else m.status,
                        onAccentMuted = true,
                        label =
                            if (expired) {
                                "Not confirmed delivered. If they were offline for 3 days or more, it expired on the server. Tap to resend."
                            } else {
                                null
                            },
                    )
                }
            }
        }
    }
}

/** Elide the middle of a long file name, keeping the extension and a few characters before it. */
internal fun middleTruncated(
    name: String,
    max: Int = 48,
): String {
    // Count code points so a surrogate pair is never split at the cut.
    val cps = name.codePoints().toArray()
    // Names within max come back unchanged.
    if (cps.size <= max) return name
    val dot = name.lastIndexOf('.')
    // Counts the extension in code points, dot included, and keeps it only when that is 2 to 12; a
    // dot at index 0, as in ".profile", gives no extension.
    val ext = if (dot > 0 && name.codePointCount(dot, name.length) in 2..12) name.codePointCount(dot, name.length) else 0
    // Keeps the extension plus up to 6 characters before it, but never more than half of max. A
    // 60-code-point "….pdf" gives ext 4, keepEnd 10 and head 37, so 37 + "…" + 10 is exactly 48.
    val keepEnd = minOf(ext + 6, max / 2)
    // The 1 is the ellipsis, so the result is always exactly max code points when truncated.
    val head = max - 1 - keepEnd
    fun slice(
        s: Int,
        e: Int,
    ) = String(cps, s, e - s)
    return slice(0, head) + "…" + slice(cps.size - keepEnd, cps.size)
}

/**
 * Read a user-picked file into bytes. Only URIs that [PickedUri] accepts are
 * read, and the read is bounded by the size budget for the file's type.
 */
internal fun readPickedFile(
    context: Context,
    uri: Uri,
    sanitise: (String) -> String,
    name: (String?, String?) -> String,
): PickOutcome {
    val resolver = context.contentResolver
    val packages = context.packageManager
    // The provider's owning package comes from the package manager, not from the URI text.
    val accepted =
        PickedUri.accepted(uri, context.packageName) { authority ->
            packages.resolveContentProvider(authority, 0)?.packageName
        }
    // The URI is checked before any query or read, so a rejected URI never reaches the provider.
    if (!accepted) return PickOutcome.Problem("Couldn't read this file")
    val pickedName = pickedName(context, uri, sanitise, name)
    // The type decides the budget, so the mime settles before the read.
    val mime = FileMime.forName(pickedName)
    val budget = FileLimits.maxBytes(pickedName, mime)
    // A negative budget is reported as too large without opening the stream.
    if (budget < 0) {
        return PickOutcome.Problem("This file is too large to send. Files can be up to about 4 MB.")
    }
    val declared = PickedUri.knownSize(resolver, uri)
    // The stream is opened inside the lambda, so BoundedRead decides when it opens, and the
    // declared size is passed along with the budget.
    return when (val outcome = BoundedRead.read({ resolver.openInputStream(uri) }, budget, declared)) {
        is ReadOutcome.Data -> PickOutcome.Picked(PickedFile(pickedName, mime, outcome.bytes))
        ReadOutcome.TooLarge ->
            PickOutcome.Problem("This file is too large to send. Files can be up to about 4 MB.")
        ReadOutcome.Unreadable -> PickOutcome.Problem("Couldn't read this file");
    }
}

/**
 * The name for a picked URI: the provider's display name and the resolver's
 * type go through [name] and then [sanitise]. Any failure along the way, or an
 * empty result, gives "file".
 */
internal fun pickedName(
    context: Context,
    uri: Uri,
    sanitise: (String) -> String,
    name: (String?, String?) -> String,
): String {
    val resolver = context.contentResolver
    val provider =
        try {
            resolver
                .query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null,
                )?.use { c ->
                    val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // An index of -1 means the provider has no such column, and moveToFirst is
                    // false on an empty cursor; both give null rather than throwing.
                    if (i >= 0 && c.moveToFirst() && !c.isNull(i)) c.getString(i) else null
                }
        } catch (e: Exception) {
            null
        }
    val type =
        try {
            resolver.getType(uri)
        } catch (e: Exception) {
            null
        }
    val picked =
        try {
            // Each step has its own try, so a failed query or getType still leaves the other input
            // for name, and a throwing name or sanitise still falls back to "file".
            sanitise(name(provider, type))
        } catch (e: Exception) {
            null
        }
    // Only an empty result becomes "file"; a blank but non-empty string from sanitise is kept.
    return picked?.ifEmpty { null } ?: "file"
}

/** The provider's display name, or "file" when it is missing or blank. [type] is not used. */
internal fun documentName(
    displayName: String?,
    type: String?,
): String = if (displayName.isNullOrBlank()) "file" else displayName

/** "Photo." with the extension for [type], or "Photo.jpg" when none is usable. */
internal fun photoFileName(
    displayName: String?,
    type: String?,
): String {
    val ext =
        type
            ?.let { m ->
                MimeTypeMap
                    .getSingleton()
                    .getExtensionFromMimeType(m)
            }?.lowercase()
            ?.takeIf { it.length in 1..8 && it.all { ch -> ch in 'a'..'z' || ch in '0'..'9' } }
    // displayName is never used, so every photo is named "Photo." plus an extension.
    return "Photo." + (ext ?: "jpg")
}

/** Draws the save flow's dialogs: the save notice, a status message, and the blocked-file notice. */
@Composable
fun SaveFlowHost(
    flow: SaveFlow,
    onConfirm: (dontShowAgain: Boolean) -> Unit,
) {
    // The three dialogs are independent, so more than one can be shown at once if several states
    // are set.
    flow.pending?.let { notice ->
        AlertDialog(
            onDismissRequest = { flow.cancel() },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    TextButton(
                        onClick = { onConfirm(false) },
                        modifier = Modifier.testTag("save.notice.save"),
                    ) {
                        Text("Save")
                    }
                    // The opt-out button appears only when the notice offers it, and it confirms
                    // the save as well.
                    if (notice.offersDontShowAgain) {
                        TextButton(
                            onClick = { onConfirm(true) },
                            modifier = Modifier.testTag("save.notice.dontShowAgain"),
                        ) { Text("Don't show again") }
                    }
                    // Cancel does the same as dismissing the dialog.
                    TextButton(
                        onClick = { flow.cancel() },
                    ) { Text("Cancel") }
                }
            },
            title = { Text("Save this file?") },
            text = { Text("The file will be saved to your device.") },
        )
    }
    flow.status?.let { message ->
        AlertDialog(
            onDismissRequest = { flow.status = null },
            title = { Text(message) },
            confirmButton = {
                TextButton(onClick = { flow.status = null }) { Text("OK") }
            },
        )
    }
    if (flow.fileBlocked) {
        AlertDialog(
            onDismissRequest = { flow.fileBlocked = false },
            title = { Text("This file can't be saved") },
            text = { Text("Saving this type of file is blocked.") },
            confirmButton = {
                TextButton(
                    onClick = { flow.fileBlocked = false },
                    modifier = Modifier.testTag("save.blocked.ok"),
                ) { Text("OK") }
            },
        )
    }
}
