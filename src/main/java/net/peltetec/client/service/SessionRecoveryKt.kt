@file:JvmName("SessionRecoveryKt")

package net.peltetec.client.service

// Delay before the armed fallback runs.
internal const val FALLBACK_DELAY_MS = 2000L
