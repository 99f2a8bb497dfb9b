package com.obnetor.xfdm.feature.play.watchtogether

/** 邀请面板里某个参与者的在场情况。 */
internal enum class InviteSeat { Friend, You, YouJoined, Empty }
