/*
 * Constant check whose invoke yields false on each call, with no effects.
 */
package net.peltetec.client.service

private object ConnectionServiceFalseCheck8 : () -> Boolean {
    override fun invoke() = false
}
