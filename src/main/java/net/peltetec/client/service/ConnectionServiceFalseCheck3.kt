/*
 * Check that answers false on every call, whatever the caller's state.
 */
package net.peltetec.client.service

private object ConnectionServiceFalseCheck3 : () -> Boolean {
    override fun invoke() = false
}
