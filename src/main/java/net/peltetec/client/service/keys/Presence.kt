package net.peltetec.client.service.keys

/** Whether a wrapped file is present on disk. */
enum class Presence { PRESENT, ABSENT }
