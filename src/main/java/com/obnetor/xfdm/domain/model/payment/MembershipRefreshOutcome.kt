/*
 * Reports how a membership refresh ended: success, rate limiting, network failure, or an
 * unclassified Unknown.
 */
package com.obnetor.xfdm.domain.model.payment

/** 会员刷新结果。 */
enum class MembershipRefreshOutcome {
    Success,
    RateLimited,
    NetworkFailure,
    Unknown,
}
