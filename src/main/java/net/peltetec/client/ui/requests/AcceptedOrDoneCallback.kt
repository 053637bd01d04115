/*
 * Calls onAccepted with the stored contact id, or calls onDone alone while the ref is still null.
 */
package net.peltetec.client.ui.requests

import kotlin.jvm.internal.Ref

internal class AcceptedOrDoneCallback(private val accepted: Ref.ObjectRef<String>, private val onAccepted: Function1<String, kotlin.Unit>, private val onDone: Function0<kotlin.Unit>) : Function0<kotlin.Unit> {
  override fun invoke() {
    accepted.element?.let(onAccepted) ?: onDone.invoke()
  }
}
