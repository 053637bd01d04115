package net.peltetec.client.service.call

import kotlinx.coroutines.delay

internal suspend fun CallController.clearNoticeAfterDelay(seq: Int, callId: String?) {
    // Waits 5000 ms; if this coroutine is cancelled meanwhile, the notice is never cleared.
    delay(5000L)
    // Скрываем уведомление, только если за это время не показали более новое.
    if (seq == noticeSeq) mutate(callId, ClearNotice)
}
