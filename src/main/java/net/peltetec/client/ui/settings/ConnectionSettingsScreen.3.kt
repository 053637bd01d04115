package net.peltetec.client.ui.settings

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.systemBarsPadding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.qr.CardCode
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

/**
 * Share-my-relay-invite QR. Fetches the link in
 * the background on open, renders it as a [CardCode], then offers
 * ACTION_SEND to share the link text. Shows the relay host if available.
 */
@Composable
fun ShareRelayInviteScreen(graph: AppGraph, onBack: () -> Unit) {
    val context = LocalContext.current
    // Null means not loaded yet. Only the header renders until this is set.
    val link = remember { mutableStateOf<String?>(null) }
    val host = remember { mutableStateOf<String?>(null) }
    // Keyed on graph, so the fetch restarts if a different graph is passed and is cancelled when
    // the screen leaves composition.
    LaunchedEffect(graph) {
        // The fetch runs off the main thread, and it is handed both state holders so it can fill
        // them in. Recreating the activity, for example on rotation, drops the remembered state
        // and fetches again.
        withContext(Dispatchers.IO) {
            fetchRelayInvite(graph, host, link)
        }
    }
    Column(Modifier.fillMaxSize().background(RC.colors.surface).systemBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = RCSpace.xs, vertical = RCSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { BackIcon() }
            // Marked as a heading so screen readers can jump to it.
            Text(
                "Invite someone to this relay",
                modifier = Modifier.semantics { heading() },
                color = RC.colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // Reading the state once into a local lets the null check smart-cast it, and the share
        // button then captures the same string the QR shows.
        val shareLink = link.value
        // Nothing below the header until the invite link has been loaded.
        if (shareLink != null) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(RCSpace.lg),
                verticalArrangement = Arrangement.spacedBy(RCSpace.lg),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The host line is skipped entirely while the host is unknown.
                host.value?.let { Text(it, color = RC.colors.textPrimary, fontSize = 16.sp) }
                CardCode(link = shareLink, description = "Relay invite QR code")
                Text(
                    "Anyone with this invite can reach your relay. They can't read messages.",
                    color = RC.colors.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center,
                )
                // createChooser shows the app picker on every tap, even if the user has picked a
                // default app for sharing text.
                Button(
                    onClick = {
                        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, shareLink)
                        context.startActivity(Intent.createChooser(intent, "Share invite"))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(RCRadius.field),
                    colors = ButtonDefaults.buttonColors(containerColor = RC.colors.accent, contentColor = RC.colors.textOnAccent),
                ) { ButtonLabel("Share the invite") }
            }
        }
    }
}
