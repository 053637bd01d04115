package net.peltetec.client.model

/** Every user-facing string of the onboarding flow, in one reviewable place. */
object OnboardingCopy {
    // Step 1 — Welcome.
    const val welcomeTitle = "pelteTec"
    const val welcomeSubtitle = "End-to-end encrypted messaging"
    const val getStarted = "Get Started"

    // Step 2 — Display name.
    const val displayNameTitle = "Display Name"
    const val displayNamePlaceholder = "Enter your name"
    const val displayNameFootnote = "Your display name is visible to contacts."
    const val next = "Continue"

    // Step 3 — Relay server URL.
    const val serverUrlTitle = "Server URL"
    const val serverUrlPlaceholder = "wss://relay.example.com"
    const val relayTitle = "Connect"
    /**
     * The url appears exactly as passed, so any trimming or shortening is up to the caller.
     */
    fun connectFailed(url: String): String = "Failed to connect to $url"

    // Step 4 — completion (identity creation in progress, then ready).
    const val creating = "Creating your identity keys…"
    const val ready = "Your identity is ready"
    const val identityKeyLabel = "Identity key"

    /**
     * Each of these three failures is a separate message, and each pairs with tryAgain as its
     * retry action.
     */
    const val createFailed = "Couldn't create your identity. Try again."
    const val saveFailed = "Couldn't save your identity securely. Try again."
    const val wipeOwed = "Couldn't finish removing your previous identity and messages. Try again."
    const val tryAgain = "Try Again"
}
