/*
 * A singleton factory that constructs a new NativeCore each time it is invoked.
 */
package net.peltetec.client.service

import net.peltetec.client.core.NativeCore

object ProcessCoreNativeCore : () -> NativeCore { override fun invoke() = NativeCore() }
