/*
 * Reports whether a stamped dispatcher event is still current.
 */
package net.peltetec.client.service

import net.peltetec.client.core.CoreEventDispatcher

internal fun routeStage7IsCurrent(stamped: CoreEventDispatcher.Stamped): Boolean =
    stamped.isCurrent()
