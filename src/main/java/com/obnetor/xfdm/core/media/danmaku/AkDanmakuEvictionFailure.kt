/*
 * Kinds of eviction failure, each with the tag used in log messages.
 */
package com.obnetor.xfdm.core.media.danmaku

enum class AkDanmakuEvictionFailure(
    val logValue: String
) {
    ActionHandlerUnavailable("action_handler_unavailable"),
    PostRejected("post_rejected"),
    RunnableFailed("eviction_runnable_failed")
}
