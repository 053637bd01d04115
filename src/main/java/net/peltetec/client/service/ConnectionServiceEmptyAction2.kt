/*
 * No-op action: invoke delegates to doNothing, which just yields Unit.
 */
package net.peltetec.client.service

private object ConnectionServiceEmptyAction2 : () -> Unit {
    override fun invoke() = doNothing()

    fun doNothing() = Unit
}
