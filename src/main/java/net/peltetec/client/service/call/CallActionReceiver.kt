package net.peltetec.client.service.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.background.GraphHost

/**
 * Recebe um comando de chamada (recusar, encerrar, mutar, desmutar) e o repassa aos
 * controles de chamada do grafo.
 */
class CallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without a GraphHost application there is no graph, so the broadcast ends here without
        // goAsync.
        val graph = (context.applicationContext as? GraphHost)?.graph ?: return // sem grafo: nada a fazer
        val pending = goAsync() // mantém o broadcast vivo até a corrotina terminar
        graph.appScope.launch {
            // The finally block calls finish even if a call control throws. An unknown action
            // matches no branch and only finishes.
            try {
                when (intent.action) {
                    DECLINE -> graph.calls.decline()
                    END -> graph.calls.end()
                    MUTE -> graph.calls.setMuted(true)
                    UNMUTE -> graph.calls.setMuted(false)
                }
            } finally { pending.finish() }
        }
    }

    companion object {
        const val DECLINE = "net.peltetec.client.call.DECLINE"
        const val END = "net.peltetec.client.call.END"
        const val MUTE = "net.peltetec.client.call.MUTE"
        const val UNMUTE = "net.peltetec.client.call.UNMUTE"

        /**
         * An explicit component, so only this receiver gets the action.
         */
        fun intent(context: Context, action: String): Intent =
            Intent(context, CallActionReceiver::class.java).setAction(action)
    }
}
