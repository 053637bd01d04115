package net.peltetec.client.core

/** The result of [PelteTecCore.compareSafetyNumberQr]; unknown codes map to [INVALID]. */
enum class SafetyScanResult(val code: Int) {
    /**
     * Here 1 is a match and 0 a mismatch, so zero means failure, unlike SafetyMarkResult.OK.
     */
    MATCH(1),
    MISMATCH(0),
    INVALID(-1),
    NO_PIN(-2),
    UNINITIALIZED(-3);

    companion object {
        fun from(code: Int): SafetyScanResult =
            entries.firstOrNull { it.code == code } ?: INVALID
    }
}
