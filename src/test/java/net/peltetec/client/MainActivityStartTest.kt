package net.peltetec.client

import java.security.Security
import net.peltetec.client.core.ConnectionState
import net.peltetec.client.model.LaunchCopy
import net.peltetec.client.model.OnboardingCopy
import net.peltetec.client.stubs.AndroidKeyStoreStandIn
import net.peltetec.client.ui.MainTab
import org.junit.Test

/** Starts through PelteTecApplication and MainActivity: where each kind of start lands. */
class MainActivityStartTest : AppHarness() {
    @Test
    fun coldStartShowsOnboarding() {
        // Throws when the welcome step never shows.
        waitForText(OnboardingCopy.getStarted)
    }

    @Test
    fun aStartAfterOnboardingOpensTheMainTabsAndConnects() {
        onboard("Ada")
        restart()
        waitForText(MainTab.Chats.label)
        // Only the start itself connects a returning user.
        waitFor { graph.connection.state.value == ConnectionState.CONNECTED }
    }

    @Test
    fun keysThatCantBeReadShowTheKeyProblemUntilTryAgainReadsThem() {
        onboard("Ada")
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        restart()
        waitForText(LaunchCopy.unavailableMessage)
        AndroidKeyStoreStandIn.install()
        tap("Try again")
        waitForText(MainTab.Chats.label)
        waitFor { graph.connection.state.value == ConnectionState.CONNECTED }
    }
}
