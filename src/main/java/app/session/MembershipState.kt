/*
 * Tracks membership lookup progress. statusOrNull reads the status without matching on the state.
 */
package app.session

import com.obnetor.xfdm.domain.model.user.MembershipStatus

/**
 * 三态：Restoring（初始，未知）／Resolved（已解析）／Retrying（重试中）。
 * 只有 Resolved 带有会员状态。
 */
sealed interface MembershipState {
    val statusOrNull: MembershipStatus?
        get() = when (this) {
            is Resolved -> status
            // This when is exhaustive, so adding a state forces handling here.
            Restoring, Retrying -> null
        }

    /** 初始/尚未取得会员状态。 */
    data object Restoring : MembershipState

    /** 已取得会员状态。 */
    data class Resolved(val status: MembershipStatus) : MembershipState

    /** 重试中，暂无会员状态。 */
    data object Retrying : MembershipState
}
