/*
 * Six room operation constants; reordering them changes each one's ordinal.
 */
package com.obnetor.xfdm.feature.play.watchtogether

enum class WatchTogetherPendingAction {
    Create,
    Join,
    ResetInvite,
    Close,
    Leave,
    ClaimHost,
}
