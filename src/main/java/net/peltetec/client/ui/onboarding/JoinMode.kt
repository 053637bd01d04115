package net.peltetec.client.ui.onboarding

/**
 * Which way the relay step is being joined; shared by the flow and its handlers in this package.
 */
internal enum class JoinMode { CHOOSE, SCAN, MANUAL }
