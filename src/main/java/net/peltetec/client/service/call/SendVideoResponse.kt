package net.peltetec.client.service.call

import kotlinx.coroutines.launch

internal fun CallController.sendVideoResponse(callId: String?, accept: Boolean) =
    scope
        .launch {
        // Ответ для уже сменившегося звонка игнорируется.
        val id = callId
        // A null callId skips this check, so the reply is always sent.
        if (id != null && ui.value?.callId != id) return@launch
        core.callVideoRespond(accept)
        mutate { ResetVideoResponse(it) }
    }
