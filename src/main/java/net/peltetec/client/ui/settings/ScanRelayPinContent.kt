/*
 * Runs a QR camera scanner and filters what it reads: each payload is trimmed, and only text that
 * RelayPinStore.parseEntry accepts reaches onEntry, while anything else sets errorText.
 */
package net.peltetec.client.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.peltetec.client.service.RelayPinStore
import net.peltetec.client.ui.qr.QrScanner

/** Camera scan of an `rk:1:` server identity QR; the scanner restarts whenever [generation] changes. */
@Composable
internal fun ScanRelayPinContent(
    errorText: MutableState<String?>,
    onEntry: (String) -> Unit,
    generation: MutableIntState,
) {
    // A new generation value discards the old scanner and composes a fresh one, which restarts the
    // scan.
    key(generation.intValue) {
        QrScanner(
            onCode = { payload ->
                val text = payload.trim()
                if (RelayPinStore.parseEntry(text) == null) {
                    errorText.value =
                        "That isn't a server identity. It starts with rk:1: and has 52 more letters and digits."
                } else {
                    onEntry(text)
                }
            },
            modifier = Modifier.fillMaxWidth().height(320.dp),
        )
    }
}
