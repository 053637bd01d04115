package net.peltetec.client

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.peltetec.client.model.OnboardingCopy
import net.peltetec.client.stubs.AndroidKeyStoreStandIn
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A cold start through PelteTecApplication and MainActivity, with nothing set up yet. */
@RunWith(AndroidJUnit4::class)
class MainActivityStartTest {
    companion object {
        // Before the application is built: the graph opens its key store as it starts.
        @BeforeClass
        @JvmStatic
        fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun coldStartShowsOnboarding() {
        // Throws when the welcome step never shows.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(OnboardingCopy.getStarted)).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
