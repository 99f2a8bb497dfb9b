package com.obnetor.xfdm.feature.play.watchtogether

/** 聊天房间横幅的色调。 */
internal enum class ValraLiaChatBannerTone { Neutral, Warning }
