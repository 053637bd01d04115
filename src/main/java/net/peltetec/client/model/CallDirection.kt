package net.peltetec.client.model

/** Which way a call went, with its wire form. */
enum class CallDirection(val wire: String) {
    OUTGOING("out"),
    INCOMING("in");

    companion object {
        /**
         * Only the exact wire form matches, and anything else gives null.
         */
        fun from(s: String) = entries.find { it.wire == s }
    }
}
