/*
 * Maps each content index to itself, unchanged.
 */
package net.peltetec.client.ui.chat

internal val ContentIndexIdentity: (Int) -> Int = { it }
