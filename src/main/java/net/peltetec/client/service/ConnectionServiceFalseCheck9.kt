/*
 * Function object whose invoke returns the constant false, touching no state.
 */
package net.peltetec.client.service

private object ConnectionServiceFalseCheck9 : () -> Boolean {
    override fun invoke() = false
}
