package com.obnetor.xfdm.feature.play.watchtogether

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 逐索引渲染 [rows]：间隔行、自己的消息或他人的消息。 */
internal class ChatLazyItemContent(
    private val rows: List<ValraLiaChatRow>,
    private val palette: ChatPalette,
    private val chatUi: ValraLiaChatUi,
    private val nowMs: Long,
    private val onRetry: (Any?) -> Any?,
) {

    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        when (val m = rows[index]) {
            is ValraLiaChatRow.Gap -> {
                ChatGapRowDelegate(palette)
            }

            is ValraLiaChatRow.Message -> {
                // Only your own messages get send permission (none while the send cooldown runs at
                // [nowMs]) and retry; others need just the message and palette.
                if (m.mine) {
                    MineMessageDelegate(
                        m,
                        palette,
                        chatUi.canSend && (chatUi.cooldownUntilMs ?: 0L) <= nowMs,
                        onRetry
                    )
                } else {
                    OtherMessageDelegate(m, palette)
                }
            }
        }
    }

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = renderItem(scope, index)
}
