/*
 * A no-argument callback that pops the given NavHostController's back stack.
 */
package net.peltetec.client.ui

import androidx.navigation.NavHostController

private class PopBackStackAction(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
