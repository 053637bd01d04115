/*
 * Count supplier that returns zero on every invocation and has no effects.
 */
package net.peltetec.client.service

private object ConnectionServiceZeroCount5 : () -> Int {
    override fun invoke() = 0
}
