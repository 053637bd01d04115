/*
 * Empty callback that does nothing, for any place a () -> Unit handler is required.
 */
package net.peltetec.client.ui.calls

private object CallsScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
