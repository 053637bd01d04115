/*
 * Sets the given video notice, replacing any shown one, until ClearNotice or DismissNotice nulls
 * it.
 */
package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi
import net.peltetec.client.model.VideoNotice

internal class ShowNotice(private val notice: VideoNotice) : (CallUi) -> CallUi {
    override fun invoke(it: CallUi) = it.copy(video = it.video.copy(notice = notice))
}
