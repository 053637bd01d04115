package net.peltetec.client.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import net.peltetec.client.model.CallPhase
import net.peltetec.client.model.CallUi
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

/**
 * The return-to-call bar shown at the top of the app while a call is in progress. Clicking it
 * invokes [onClick].
 *
 * The status text reuses [callStatus], formatted against a time sampled from [nowMs] once a second.
 */
@Composable
fun ReturnToCallBar(
    ui: CallUi,
    nowMs: () -> Long,
    onClick: () -> Unit,
) {
    // Seeded with the current time so the first frame already has a value before the effect first
    // writes; remember keeps it across recompositions.
    val tick =
        remember { mutableLongStateOf(nowMs()) }

    // 1 Hz tick so the elapsed time in the status text keeps updating. Keyed on `ui.phase` only,
    // so a new nowMs instance on recomposition does not restart the loop.
    val phase = ui.phase
    // Cancelled when the phase changes or the bar leaves composition, the only way the endless
    // loop stops. Until then it uses the nowMs captured at launch.
    LaunchedEffect(phase) {
        while (true) {
            tick.longValue = nowMs()
            delay(1_000)
        }
    }

    val text =
        when (phase) {
            CallPhase.ACTIVE -> "Return to call · ${callStatus(ui, tick.longValue)}"
            CallPhase.ENDED -> callStatus(ui, tick.longValue)
            else -> "Return to call"
        }

    // Clickable comes after statusBarsPadding, so taps on the accent strip behind the status bar
    // do not call onClick.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(RC.colors.accent)
                .statusBarsPadding()
                .clickable(onClick = onClick)
                .testTag("call.returnBar"),
    ) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth().padding(vertical = RCSpace.sm),
            color = RC.colors.textOnAccent,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}
