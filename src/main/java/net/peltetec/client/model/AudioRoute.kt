package net.peltetec.client.model

/** Where call audio is played. */
enum class AudioRoute { EARPIECE, SPEAKER, BLUETOOTH, WIRED }
