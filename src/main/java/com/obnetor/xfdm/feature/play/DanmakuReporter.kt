/*
 * Sends only the reason to reportDanmaku, because no danmaku row or id is passed here.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.domain.model.comment.CommentReportReason

class DanmakuReporter(
    private val viewModel: PlayViewModel
) : (CommentReportReason) -> Unit {
    override fun invoke(reason: CommentReportReason) = viewModel.reportDanmaku(reason)
}
