package net.peltetec.client.ui.requests

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.RequestCopy
import net.peltetec.client.model.UntrustedText
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.PendingRequest
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

/**
 * The detail page for one pending request: Accept (after naming the contact), Ignore,
 * or Block.
 *
 * Data comes from [net.peltetec.client.service.RequestService.byLocalId]. If the request
 * can't be found at all, pop straight back via [onDone] rather than rendering a blank
 * screen.
 */
@Composable
fun RequestDetailScreen(
    graph: AppGraph,
    localId: Long,
    onAccepted: (String) -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    var request: PendingRequest? by remember { mutableStateOf(null) }
    var naming by remember { mutableStateOf(false) }
    var confirmingBlock by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }

    suspend fun load() {
        request = graph.requests.byLocalId(localId)
        // Besides the first load, this also runs after a failed action, so a request removed
        // elsewhere still closes the screen.
        if (request == null) onDone()
    }

    // Keyed on localId, so showing a different request reloads it, while recompositions for the
    // same id do not.
    LaunchedEffect(localId) { load() }

    /**
     * Run [action], then either hand off to [then] (defaults to [onDone]) or surface its
     * error inline and re-read the request so it can't be stale.
     *
     * [then] is what lets Accept hand off to [onAccepted] instead of the default
     * pop-to-list behavior the other actions here want.
     */
    fun act(then: () -> Unit = onDone, action: suspend () -> String?) {
        // Enabled flags only change on the next recomposition, so a second tap in the same frame
        // could still get here; this check drops it instead of launching the action twice.
        if (working) return
        working = true
        scope.launch {
            try {
                val error = action()
                // On failure the request is read again. If it has disappeared in the meantime,
                // load() pops back through onDone instead of leaving a stale page.
                if (error == null) then() else { errorMessage = error; load() }
            } finally {
                working = false
            }
        }
    }

    // Until the first load finishes, and after a lookup that found nothing, this returns before
    // drawing anything, so the screen is briefly empty rather than showing placeholder content.
    val pending = request ?: return

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(RCSpace.lg),
        verticalArrangement = Arrangement.spacedBy(RCSpace.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Someone new",
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            color = RC.colors.textPrimary,
            modifier = Modifier.semantics { heading() },
        )

        // The key, never a nickname: `preview` is what's on screen, while
        // `RequestCopy.keyLabel` is what gets read aloud.
        Text(
            text = ContactCard.preview(pending.identity),
            fontFamily = FontFamily.Monospace,
            color = RC.colors.textSecondary,
            modifier = Modifier.semantics {
                // Screen readers hear the key label instead of the monospace preview text.
                contentDescription = RequestCopy.keyLabel(pending.identity)
            },
        )

        Text(
            text = "Someone who has your code would like to message you. " +
                "They can't see whether you're online, and nothing goes back to them unless you accept.",
            color = RC.colors.textSecondary,
        )

        // The untrusted intro, stripped by `UntrustedText.stripped`, on its sunken card so
        // it can't be mistaken for the app's own UI.
        pending.introText?.let { intro ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(RCRadius.card))
                    .background(RC.colors.surfaceSunken)
                    .padding(RCSpace.md),
                verticalArrangement = Arrangement.spacedBy(RCSpace.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Their message", fontSize = 13.sp, color = RC.colors.textSecondary)
                SelectionContainer {
                    Text(
                        text = UntrustedText.stripped(intro),
                        color = RC.colors.textPrimary,
                    )
                }
                Text(
                    text = "Links in requests can't be opened.",
                    fontSize = 13.sp,
                    color = RC.colors.textSecondary,
                )
            }
        }

        // Ignore and Block get the same neutral look.
        Column(
            verticalArrangement = Arrangement.spacedBy(RCSpace.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Button(
                // Accept first asks for a name. A request that can't be accepted keeps
                // Ignore / Block, and says so.
                onClick = { errorMessage = null; naming = true },
                enabled = pending.canAccept && !working,
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = RC.colors.accent,
                    contentColor = RC.colors.textOnAccent,
                ),
            ) { Text("Accept") }

            // The hint appears only when Accept is disabled because of the request itself, not
            // because an action is running.
            if (!pending.canAccept) {
                Text(
                    text = "You can accept once they're in touch again.",
                    fontSize = 13.sp,
                    color = RC.colors.textSecondary,
                )
            }

            TextButton(
                onClick = { act { graph.requests.ignore(pending.identity); null } },
                enabled = !working,
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            ) { Text("Ignore") }

            TextButton(
                onClick = { confirmingBlock = true },
                enabled = !working,
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            ) { Text("Block") }
        }

        // While the naming dialog is open, the error is shown inside it instead.
        if (!naming) {
            // The page shows the error only while the dialog is closed, so the same error never
            // appears twice.
            errorMessage?.let {
                Text(text = it, fontSize = 13.sp, color = RC.colors.danger)
            }
        }
    }

    if (naming) {
        // This is remembered inside the naming branch, so closing the dialog discards the draft
        // and each reopening starts from an empty name.
        var nameDraft by remember { mutableStateOf("") }
        // The sanitized name must not be empty.
        val cleanName = ContactCard.sanitizedName(nameDraft)
        // Add stays disabled while the name is empty after sanitizing, for example when only
        // characters the sanitizer removes were typed, and also while an action is running.
        val canSubmit = cleanName.isNotEmpty() && !working
        AlertDialog(
            onDismissRequest = { naming = false },
            title = { Text("Name your contact") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(RCSpace.sm), horizontalAlignment = Alignment.Start) {
                    OutlinedTextField(
                        value = nameDraft,
                        onValueChange = { nameDraft = it },
                        label = { Text("Name") },
                        singleLine = true,
                    )
                    errorMessage?.let { Text(text = it, fontSize = 13.sp, color = RC.colors.danger) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = canSubmit,
                    onClick = {
                        // Hand off from the dialog's own sanitized draft.
                        val acceptedName = ContactCard.sanitizedName(nameDraft)
                        act(then = { naming = false; onAccepted(acceptedName) }) {
                            graph.requests.accept(pending.identity, acceptedName)
                            null
                        }
                    },
                ) { Text("Add") }
            },
            dismissButton = {
                TextButton(onClick = { naming = false }) { Text("Cancel") }
            },
        )
    }

    // Block asks for confirmation rather than acting instantly.
    if (confirmingBlock) {
        AlertDialog(
            onDismissRequest = { confirmingBlock = false },
            text = { Text(RequestCopy.confirmBlockBody(rippleNames = emptyList())) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmingBlock = false
                        act { graph.requests.block(pending.identity); null }
                    },
                ) { Text(RequestCopy.keepBlock) }
            },
            dismissButton = {
                TextButton(onClick = { confirmingBlock = false }) {
                    Text(RequestCopy.cancel)
                }
            },
        )
    }
}
