package net.peltetec.client.ui.chat

import net.peltetec.client.service.AppGraph

/** Whether the core's file check blocks this file. */
internal fun chatScreenSendReviewedBlocked(graph: AppGraph, f: PickedFile): Boolean =
    blockedByCore { graph.core.fileCheck(f.name, f.data) }
