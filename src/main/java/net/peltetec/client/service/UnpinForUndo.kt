package net.peltetec.client.service

/** Undo step that unpins [ik]. */
internal fun ContactService.unpinForUndo(ik: String): () -> Unit =
    { core.unpinPeerKey(ik) }
