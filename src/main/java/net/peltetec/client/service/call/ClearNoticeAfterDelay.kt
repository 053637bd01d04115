package net.peltetec.client.service.call

import kotlinx.coroutines.delay

internal suspend fun CallController.clearNoticeAfterDelay(seq: Int, callId: String?) {
    // Waits NOTICE_MS; if this coroutine is cancelled meanwhile, the notice is never cleared.
    delay(CallController.NOTICE_MS)
    // Скрываем уведомление, только если за это время не показали более новое.
    if (seq == noticeSeq) mutate(callId, ClearNotice)
}
