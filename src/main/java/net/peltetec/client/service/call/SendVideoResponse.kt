package net.peltetec.client.service.call

import kotlinx.coroutines.launch

internal fun CallController.sendVideoResponse(callId: String?, accept: Boolean) =
    scope
        .launch {
        // Ответ для уже сменившегося звонка игнорируется.
        // A null callId skips this check, so the reply is always sent.
        if (callId != null && ui.value?.callId != callId) return@launch
        core.callVideoRespond(accept)
        mutate { ResetVideoResponse(it) }
    }
