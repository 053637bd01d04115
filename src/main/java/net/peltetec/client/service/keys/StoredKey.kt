package net.peltetec.client.service.keys

/** State of a stored wrapped key. */
enum class StoredKey { ABSENT, USABLE, UNUSABLE, GONE }
