package com.obnetor.xfdm.feature.play.watchtogether

/** 一起看房间的连接状态。 */
enum class ValraLiaConnection { Syncing, Live, Reconnecting, HostLapsed, HostGone }
