/*
 * Clears the video notice exactly as ClearNotice does, keeping every other field.
 */
package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

internal object DismissNotice : (CallUi) -> CallUi {
    override fun invoke(it: CallUi) =
        it.copy(video = it.video.copy(notice = null))
}
