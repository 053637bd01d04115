package net.peltetec.client.model

/** Settings copy for the incognito keyboard toggle. */
object IncognitoCopy {
    const val title = "Incognito keyboard"

    /**
     * Shown under [title] to say what the toggle changes.
     */
    const val footnote =
        "Turns off autocorrect and suggestions in chats, so your keyboard doesn't learn words " +
            "from your messages."
}
