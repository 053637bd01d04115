/*
 * Parses the lowercase words none, mine and theirs into banner values, returning null for anything
 * else.
 */
package net.peltetec.client.model

/** Banner choice: none, mine, or theirs. */
enum class Banner {
    NONE,
    MINE,
    THEIRS;

    companion object {
        fun from(s: String): Banner? = when (s) {
            "none" -> NONE
            "mine" -> MINE
            "theirs" -> THEIRS
            else -> null
        }
    }
}
