/*
 * Shows the pending-request count as a tappable row; reading the State during composition makes
 * the row recompose when the request list changes.
 */
package net.peltetec.client.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import net.peltetec.client.service.PendingRequest

internal class RequestsItem(
    private val onRequests: () -> Unit,
    private val requests: State<List<PendingRequest>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        RequestsRow(requestCount = requests.value.size, onClick = onRequests)
    }
}
