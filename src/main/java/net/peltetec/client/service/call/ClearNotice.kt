/*
 * Clears the video notice; clearNoticeAfterDelay applies it once NOTICE_MS has passed.
 */
package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

internal object ClearNotice : (CallUi) -> CallUi {
    override fun invoke(it: CallUi) = it.copy(video = it.video.copy(notice = null))
}
