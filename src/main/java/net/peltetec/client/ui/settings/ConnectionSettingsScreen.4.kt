/*
 * Wraps Compose state holders in named extension properties, so screen code reads and writes
 * fields by name instead of through value or intValue. Each mutable accessor writes straight into
 * its holder, so an assignment is a snapshot state change that recomposes readers. The State
 * accessors only expose the current value.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import net.peltetec.client.service.RelayIdentityProblem

// Accessors for the Compose state cells used by the connection settings, the relay
// PIN scanner and the relay invite sharing screens.

private val State<RelayIdentityProblem>.identityProblem: RelayIdentityProblem
    get() = value

private val State<String>.relayHostInput: String
    get() = value

private val State<String>.relayPortInput: String
    get() = value

/**
 * Backed by intValue rather than value, so the tab index is read and written without boxing the
 * Int.
 */
private var MutableIntState.selectedTabIndex: Int
    get() = intValue
    set(value) { intValue = value }

private var MutableState<RelayView>.selectedRelay: RelayView
    get() = value
    set(value) { this.value = value }

/**
 * Every String accessor extends MutableState<String>, so any string cell answers to all of these
 * names; the chosen name only signals intent.
 */
private var MutableState<String>.relayHost: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.relayPort: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.relayPin: String
    get() = value
    set(value) { this.value = value }

private var MutableIntState.stepIndex: Int
    get() = intValue
    set(value) { intValue = value }

private var MutableState<String>.relayAlias: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.relayKey: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.relayToken: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.scannedPin: String
    get() = value
    set(value) { this.value = value }

private var MutableIntState.scanStepIndex: Int
    get() = intValue
    set(value) { intValue = value }

private var MutableState<String>.shareInviteText: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.shareInviteCode: String
    get() = value
    set(value) { this.value = value }
