package net.peltetec.client.ui.onboarding

import net.peltetec.client.model.ContactCard

/**
 * A null key yields an empty string; only non-null keys reach ContactCard.preview.
 */
fun fingerprintPreview(key: String?): String =
    key?.let(ContactCard::preview).orEmpty()
