/*
 * These tests walk through onboarding from a cold start: naming the identity, choosing a relay by
 * pasted invite, opened link or typed address, and the first connection. Each relay test first
 * creates an identity through AppHarness, then checks both the screen and what was stored in
 * settings and the relay pin store.
 */
package net.peltetec.client

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import net.peltetec.client.core.ConnectionState
import net.peltetec.client.model.ChatCopy
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.OnboardingCopy
import net.peltetec.client.model.RelayInviteCopy
import org.junit.Assert.assertEquals
import org.junit.Test

/** Onboarding from MainActivity: the identity, the relay by invite, link or address, the first connect. */
class OnboardingTest : AppHarness() {
    private val host get() = "localhost:${relay.port}"

    /** The relay step's confirmation names the relay; confirming it moves on to the contact step. */
    private fun confirmJoin() {
        // The pin is already saved at confirmation, from the invite itself, before any connection.
        waitForText(RelayInviteCopy.joinMessage(host))
        tap(RelayInviteCopy.confirmJoin)
        // This text marks the contact step.
        waitForText("I'll do this later")
        assertEquals(relay.url, graph.settings.serverUrl)
        assertEquals(relay.pin, graph.pins.saved("wss://$host")?.pin)
    }

    @Test
    fun aBlankNameIsRefusedAndATypedNameMakesTheIdentity() {
        waitForText(OnboardingCopy.getStarted)
        tap(OnboardingCopy.getStarted)
        // Next stays disabled with an empty or blank name. "Ada " enables it and is stored as
        // "Ada", so the name is trimmed.
        compose.onNodeWithText(OnboardingCopy.next).assertIsNotEnabled()
        type("   ")
        compose.onNodeWithText(OnboardingCopy.next).assertIsNotEnabled()
        type("Ada ")
        compose.onNodeWithText(OnboardingCopy.next).assertIsEnabled()
        tap(OnboardingCopy.next)
        waitForText(OnboardingCopy.ready)
        // The key's fingerprint is shown with the identity.
        waitForText(ContactCard.preview(graph.settings.ownIdentityKey!!))
        assertEquals("Ada", graph.settings.displayName)
    }

    @Test
    fun aPastedInviteIsConfirmedAndJoined() {
        createIdentity("Ada")
        paste(relay.invite)
        tap("Paste Invite")
        confirmJoin()
    }

    @Test
    fun anOpenedInviteLinkIsConfirmedAndJoined() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(relay.invite))
        // The manifest routes a VIEW intent for the invite link to MainActivity.
        val target = ApplicationProvider.getApplicationContext<android.content.Context>().packageManager.resolveActivity(link, 0)
        assertEquals(MainActivity::class.java.name, target?.activityInfo?.name)
        createIdentity("Ada")
        openLink(relay.invite)
        confirmJoin()
    }

    @Test
    fun aTypedAddressJoinsAndSkippingTheContactStepConnects() {
        createIdentity("Ada")
        tap("Enter an Address Manually")
        type(relay.url)
        tap("Add Relay")
        waitForText("I'll do this later")
        assertEquals(relay.url, graph.settings.serverUrl)
        // The first connection happens only after the contact step is skipped.
        skipContact()
        waitFor { graph.connection.state.value == ConnectionState.CONNECTED }
        // Connected: no offline or connecting line on the chats tab.
        waitFor { compose.onAllNodes(hasText(ChatCopy.connecting)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(ChatCopy.offline).assertDoesNotExist()
        // The first connect saved the relay's identity.
        waitFor { graph.pins.saved("wss://$host")?.pin == relay.pin }
    }

    @Test
    fun aWrongOrMalformedInviteIsRefusedWithItsMessage() {
        createIdentity("Ada")
        // With its last character dropped, the invite no longer parses.
        paste(relay.invite.dropLast(1))
        tap("Paste Invite")
        waitForText(RelayInviteCopy.invalid)
        openLink("peltetec:relay?url=nowhere")
        waitForText("Couldn't finish that")
        // Two refusals show: one for the pasted invite and one for the opened link.
        compose.onAllNodes(hasText(RelayInviteCopy.invalid)).assertCountEquals(2)
        // Neither refused invite left a relay behind.
        assertEquals(null, graph.settings.serverUrl)
    }
}
