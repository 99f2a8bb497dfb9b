package com.obnetor.xfdm.feature.play.watchtogether

/**
 * Callbacks for the watch-together room controls on the play screen.
 * The default [onSendChat] sends nothing and returns `false`.
 */
internal data class ValraLiaPlayActions(
    val onOpenRoom: () -> Unit = {},
    val onOpenInvite: () -> Unit = {},
    val onClaim: () -> Unit = {},
    val onLeave: () -> Unit = {},
    val onSendChat: (body: String) -> Boolean = { false },
    val onRetryChat: (attemptId: String) -> Unit = {},
    val onChatVisibleChanged: (visible: Boolean) -> Unit = {},
)
