package net.peltetec.client.core

/** The delivery-receipt kind; [code] is its native code. */
enum class ReceiptKind(val code: Int) {
    DELIVERED(1),
    READ(2);

    companion object {
        /**
         * Returns null for an unknown code, unlike the safety-result enums, which fall back to
         * INVALID.
         */
        fun from(code: Int): ReceiptKind? = entries.firstOrNull { it.code == code }
    }
}
