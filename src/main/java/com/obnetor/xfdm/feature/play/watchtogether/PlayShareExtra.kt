package com.obnetor.xfdm.feature.play.watchtogether

/** 播放页通过 extra 启动分享的用途。 */
internal enum class PlayShareExtra { WatchTogether, InviteToRoom }
