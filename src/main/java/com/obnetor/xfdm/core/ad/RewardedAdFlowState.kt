/*
 * Lists the states that RewardedAdStateMachine moves a rewarded flow through.
 */
package com.obnetor.xfdm.core.ad

/**
 * 激励广告生命周期的状态。
 * 奖励最多领取一次；领取奖励、关闭、失败或被抑制之后进入终态。
 */
internal enum class RewardedAdFlowState {
    Idle,
    EligibilityChecking,
    Loading,
    Showing,
    RewardReceived,
    Completed,
}
