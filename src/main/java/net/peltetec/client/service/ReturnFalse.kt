/*
 * A no-argument predicate that always answers false, for ()->Boolean parameters.
 */
package net.peltetec.client.service

internal object ReturnFalse : () -> Boolean { override fun invoke() = false }
