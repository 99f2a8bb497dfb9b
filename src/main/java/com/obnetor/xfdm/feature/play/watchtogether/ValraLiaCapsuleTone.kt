package com.obnetor.xfdm.feature.play.watchtogether

/** 一起看连接胶囊的色调。 */
enum class ValraLiaCapsuleTone { Ok, Neutral, Correcting, Danger }
