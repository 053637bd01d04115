/*
 * Supplies a new default RotationConfig each time this function object is invoked.
 */
package net.peltetec.client.service

import net.peltetec.client.core.RotationConfig

private object ConnectionServiceDefaultRotation4 : () -> RotationConfig {
    override fun invoke() = RotationConfig()
}
