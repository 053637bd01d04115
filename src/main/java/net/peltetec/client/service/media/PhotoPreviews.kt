package net.peltetec.client.service.media

import net.peltetec.client.model.ChatMessage

/** Reveal hook that ignores the message and simply performs the write. */
val UnguardedReveal: (ChatMessage, () -> Boolean) -> Boolean = { _, write -> write() }
