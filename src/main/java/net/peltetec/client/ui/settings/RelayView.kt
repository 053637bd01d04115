package net.peltetec.client.ui.settings

import net.peltetec.client.service.SavedRelayPin

/** Display data for one relay in the connection settings. */
internal class RelayView(
    val url: String,
    val host: String?,
    val saved: SavedRelayPin?,
    val canShare: Boolean,
    val needsIdentity: Boolean,
    val hasOrigin: Boolean,
)
