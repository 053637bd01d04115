/*
 * Pairs media message kinds with file extensions; of() maps the PHOTO, VOICE and FILE kinds to
 * their entries and returns null for any other kind.
 */
package net.peltetec.client.service.storage

import net.peltetec.client.model.MessageKind

enum class MediaExt(val ext: String) {
    PHOTO("jpg"),
    VOICE("m4a"),
    FILE("file"),
    ;

    companion object {
        fun of(kind: MessageKind): MediaExt? =
            when (kind) {
                MessageKind.PHOTO -> {
                    PHOTO
                }

                MessageKind.VOICE -> {
                    VOICE
                }

                MessageKind.FILE -> {
                    FILE
                }

                else -> {
                    null
                }
            }
    }
}
