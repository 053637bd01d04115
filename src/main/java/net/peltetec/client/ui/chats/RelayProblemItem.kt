/*
 * List item that shows a relay identity problem as a row titled with the problem's title, plus a
 * callback that opens connection settings.
 */
package net.peltetec.client.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.peltetec.client.service.RelayIdentityProblem

internal class RelayProblemItem(
    private val problem: RelayIdentityProblem,
    private val onConnectionSettings: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        RelayProblemRow(title = problem.title, onConnectionSettings = onConnectionSettings)
    }
}
