/*
 * Semantics block naming the disappearing-messages control and announcing timer.label as its
 * state.
 */
package net.peltetec.client.ui.chat

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import net.peltetec.client.model.DisappearingTimer

/**
 * The timer is captured once, so a changed setting needs a fresh block.
 */
private fun TimerSemantics(timer: DisappearingTimer): SemanticsPropertyReceiver.() -> Unit =
    {
        contentDescription = "Disappearing messages"
        // Announce the current timer setting.
        stateDescription = timer.label
    }
