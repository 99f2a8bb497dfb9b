/*
 * Adapts dismissNotice to Function0; its name and descriptor strings must stay in step with that
 * method's JVM signature.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissNoticeReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(0, receiver, WatchTogetherViewModel::class.java, "dismissNotice", "dismissNotice()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as WatchTogetherViewModel).dismissNotice()
    }
}
