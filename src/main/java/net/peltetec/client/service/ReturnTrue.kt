/*
 * A no-argument predicate that always answers true, for ()->Boolean parameters.
 */
package net.peltetec.client.service

internal object ReturnTrue : () -> Boolean { override fun invoke() = true }
