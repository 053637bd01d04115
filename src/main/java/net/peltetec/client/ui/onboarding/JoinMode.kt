package net.peltetec.client.ui.onboarding

/**
 * Top-level private, so only code in this file can use it.
 */
private enum class JoinMode { CHOOSE, SCAN, MANUAL }
