package net.peltetec.client.model

/** How a call ended, with its wire form. */
enum class CallResult(val wire: String) {
    /**
     * These wire strings are written into stored bodies, so renaming one makes existing bodies
     * read as null.
     */
    COMPLETED("completed"),
    MISSED("missed"),
    DECLINED("declined"),
    NO_ANSWER("no_answer"),
    BUSY("busy"),
    UNREACHABLE("unreachable"),
    FAILED("failed"),
    CANCELLED("cancelled");

    companion object {
        /**
         * Only the exact wire form matches, and anything else gives null.
         */
        fun from(s: String) = entries.find { it.wire == s }
    }
}
