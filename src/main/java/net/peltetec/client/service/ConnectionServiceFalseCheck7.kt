/*
 * Boolean supplier fixed at false; each invocation returns false and changes nothing.
 */
package net.peltetec.client.service

private object ConnectionServiceFalseCheck7 : () -> Boolean {
    override fun invoke() = false
}
