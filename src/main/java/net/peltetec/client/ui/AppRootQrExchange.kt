/*
 * Wraps QrExchangeStep as a composable callable object that holds the app graph and takes the
 * completion callback on each call.
 */
package net.peltetec.client.ui

import androidx.compose.runtime.Composable
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.onboarding.QrExchangeStep

internal class AppRootQrExchange(
    private val graph: AppGraph,
) {
    @Composable
    operator fun invoke(complete: () -> Unit) {
        QrExchangeStep(graph, complete)
    }
}
