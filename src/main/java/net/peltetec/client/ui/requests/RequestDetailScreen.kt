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
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.RequestCopy
import net.peltetec.client.model.UntrustedText
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.PendingRequest
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

/** Reads the request into [reqState]; one that can't be found closes the screen through [onDone]. */
private suspend fun load(
    graph: AppGraph,
    localId: Long,
    reqState: MutableState<PendingRequest?>,
    onDone: () -> Unit,
) {
    reqState.value = graph.requests.byLocalId(localId)
    // Besides the first load, this also runs after a failed action, so a request removed
    // elsewhere still closes the screen.
    if (reqState.value == null) onDone()
}

/**
 * Run [block], then either hand off to [after] (defaults to [onDone]) or surface its
 * error in [err] and re-read the request so it can't be stale.
 *
 * [after] is what lets Accept hand off to the new chat instead of the default
 * pop-to-list behavior the other actions here want.
 */
internal fun act(
    onDone: () -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    graph: AppGraph,
    localId: Long,
    reqState: MutableState<PendingRequest?>,
    after: () -> Unit = onDone,
    block: suspend () -> String?,
) {
    // Enabled flags only change on the next recomposition, so a second tap in the same frame
    // could still get here; this check drops it instead of launching the action twice.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            val error = block()
            // On failure the request is read again. If it has disappeared in the meantime,
            // load() pops back through onDone instead of leaving a stale page.
            if (error == null) after() else { err.value = error; load(graph, localId, reqState, onDone) }
        } finally {
            busy.value = false
        }
    }
}

/**
 * The detail page for one pending request: Accept (after naming the contact), Ignore,
 * or Block.
 *
 * Data comes from [net.peltetec.client.service.RequestService.byLocalId]. If the request
 * can't be found at all, pop straight back via [onDeclined] rather than rendering a blank
 * screen.
 */
@Composable
fun RequestDetailScreen(
    graph: AppGraph,
    requestId: Long,
    onAccepted: (String) -> Unit,
    onDeclined: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    // The actions below are handed these state holders and set them themselves.
    val requestState = remember { mutableStateOf<PendingRequest?>(null) }
    val request by requestState
    val namingState = remember { mutableStateOf(false) }
    var naming by namingState
    val confirmingBlockState = remember { mutableStateOf(false) }
    var confirmingBlock by confirmingBlockState
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorState
    val workingState = remember { mutableStateOf(false) }
    val working by workingState

    // Keyed on requestId, so showing a different request reloads it, while recompositions for the
    // same id do not.
    LaunchedEffect(requestId) { load(graph, requestId, requestState, onDeclined) }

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
                onClick = {
                    act(
                        onDeclined, scope, workingState, errorState, graph, requestId, requestState,
                        block = DeleteRequestBlock(graph, pending),
                    )
                },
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
        val nameState = remember { mutableStateOf("") }
        val nameDraft by nameState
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
                        onValueChange = NameInputHandler(nameState),
                        label = { Text("Name") },
                        singleLine = true,
                    )
                    errorMessage?.let { Text(text = it, fontSize = 13.sp, color = RC.colors.danger) }
                }
            },
            confirmButton = {
                // The service sanitizes the draft the same way. An accepted request hands the new
                // contact's id on; a refusal keeps the dialog open with its message.
                TextButton(
                    enabled = canSubmit,
                    onClick = AcceptRequestClick(
                        onAccepted, onDeclined, graph, pending, nameState, namingState,
                        scope, workingState, errorState, requestId, requestState,
                    ),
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
            text = { Text(RequestCopy.blockConfirm) },
            confirmButton = {
                TextButton(
                    onClick = BlockRequestClick(
                        confirmingBlockState, graph, pending, onDeclined,
                        scope, workingState, errorState, requestId, requestState,
                    ),
                ) { Text(RequestCopy.block) }
            },
            dismissButton = {
                TextButton(onClick = { confirmingBlock = false }) {
                    Text(RequestCopy.cancel)
                }
            },
        )
    }
}
