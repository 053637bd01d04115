/*
 * A no-argument action that does nothing; invoking it only returns Unit.
 */
package net.peltetec.client.service

private object ConnectionServiceEmptyAction1 : () -> Unit {
    override fun invoke() = doNothing()

    fun doNothing() = Unit
}
