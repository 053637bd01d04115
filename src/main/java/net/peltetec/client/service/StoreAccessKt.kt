@file:JvmName("StoreAccessKt")

package net.peltetec.client.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emptyFlow
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

// Runs [open]; if it throws, logs that the stores are unavailable and
// returns false.
fun warmStoresOrLog(open: () -> Unit): Boolean =
    try { open(); true } catch (e: Exception) { RLog.w(LogEvent.STORES_UNAVAILABLE); false }

// Builds the flow; if building throws, the failure is logged through
// [warmStoresOrLog] and an empty flow is returned instead. A flow whose store is closed for a
// wipe while it is collected ends quietly: the fence refused it, or [closedForWipe] reads true
// when a query already running fails as the store closes under it.
fun <T> storeFlow(closedForWipe: () -> Boolean = { false }, build: () -> Flow<T>): Flow<T> =
    try {
        build().catch { if (it !is ClosedForWipeException && !closedForWipe()) throw it }
    } catch (e: Exception) { warmStoresOrLog { throw e }; emptyFlow() }
