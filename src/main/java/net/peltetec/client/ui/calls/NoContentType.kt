/*
 * Content-type function that returns null for any item passed in.
 */
package net.peltetec.client.ui.calls

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
