package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaChatSendOutcome
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Unlike the other references this one returns a value: sendChat's ValraLiaChatSendOutcome goes
 * straight back to the caller.
 */
internal class SendChatReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        WatchTogetherViewModel::class.java,
        "sendChat",
        "sendChat(Ljava/lang/String;)Lcom/obnetor/xfdm/domain/usecase/watchtogether/ValraLiaChatSendOutcome;",
        0,
    ),
    Function1<String, ValraLiaChatSendOutcome> {
    override fun invoke(p1: String): ValraLiaChatSendOutcome = (this.receiver as WatchTogetherViewModel).sendChat(p1)
}
