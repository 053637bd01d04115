package net.peltetec.client.core

/** The result of [PelteTecCore.markSafetyNumberCompared]; unknown codes map to [INVALID]. */
enum class SafetyMarkResult(val code: Int) {
    OK(0),
    INVALID(-1),
    NO_PIN(-2),
    UNINITIALIZED(-3),
    CHANGED(-5);

    companion object {
        /**
         * Code -4 has no entry; like any unknown code, it becomes INVALID.
         */
        fun from(code: Int): SafetyMarkResult =
            entries.firstOrNull { it.code == code } ?: INVALID
    }
}
