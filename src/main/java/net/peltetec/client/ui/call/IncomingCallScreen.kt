/*
 * Draws the incoming-call screen for one CallUi as a full-screen Box with two anchored parts: the
 * caller block pinned near the top and a button row pinned to the bottom. Whether the call is
 * video is read once, and that one value picks the status line, whether a middle button appears,
 * the answer icon and the flag handed to onAnswer. The screen keeps no state of its own; each
 * button only forwards to its callback.
 */
package net.peltetec.client.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.peltetec.client.model.CallCopy
import net.peltetec.client.model.CallUi
import net.peltetec.client.ui.AvatarView
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace
import net.peltetec.client.ui.theme.RCType

/**
 * The ring screen, in the call screen's layout: who is calling, then Decline and Answer. A video
 * call answers with the camera ([onAnswer] gets true) and also offers to answer with video off.
 */
@Composable
fun IncomingCallScreen(
    call: CallUi,
    onAnswer: (Boolean) -> Unit,
    onAnswerAudio: () -> Unit,
    onDecline: () -> Unit,
) {
    // Read once so the status text, the middle button and the argument to onAnswer always agree
    // within one composition.
    val video = call.video.isVideoCall
    // The background comes before systemBarsPadding in the chain, so the colour fills behind the
    // system bars while the content is inset from them.
    Box(
        Modifier
            .fillMaxSize()
            .background(RC.colors.surface)
            .systemBarsPadding()
            .testTag("call.incoming")
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(top = 72.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AvatarView(call.name, 96.dp)
            Spacer(Modifier.height(RCSpace.lg))
            // A long name stays on one line and is cut off.
            Text(call.name, color = RC.colors.textPrimary, maxLines = 1, style = RCType.screenTitle)
            Spacer(Modifier.height(RCSpace.xs))
            Text(
                if (video) CallCopy.incomingVideo else CallCopy.incoming,
                color = RC.colors.textSecondary,
                fontSize = 17.sp,
                modifier = Modifier.testTag("call.status"),
            )
        }
        // SpaceEvenly spaces two buttons for an audio call and three for a video call with no
        // other change to the layout.
        Row(
            Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(bottom = 48.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoundButton(
                Icons.Filled.CallEnd, CallCopy.decline,
                active = true, tag = "call.decline", danger = true,
            ) { onDecline() }
            // Only a video call offers answering with the camera off, and it uses its own callback
            // rather than onAnswer(false).
            if (video) {
                RoundButton(
                    Icons.Filled.VideocamOff, CallCopy.answerVideoOff,
                    false, "call.answerAudio",
                ) { onAnswerAudio() }
            }
            // For an audio call this shows the Call icon and calls onAnswer(false); for a video
            // call it shows the Videocam icon and calls onAnswer(true).
            RoundButton(
                if (video) Icons.Filled.Videocam else Icons.Filled.Call, CallCopy.answer,
                true, "call.answer",
            ) { onAnswer(video) }
        }
    }
}
