/*
 * Function object whose invoke calls doNothing and returns Unit, with no effects.
 */
package net.peltetec.client.service

private object ConnectionServiceEmptyAction6 : () -> Unit {
    override fun invoke() = doNothing()

    fun doNothing() = Unit
}
