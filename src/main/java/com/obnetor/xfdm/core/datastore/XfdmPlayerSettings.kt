package com.obnetor.xfdm.core.datastore

/**
 * 播放器设置快照。
 * @param danmakuOn 弹幕是否开启。
 * @param danmakuOpacity 弹幕透明度。
 * @param skipHeadTail 是否跳过片头片尾。
 * @param speed 播放速度。
 */
data class XfdmPlayerSettings(
    val danmakuOn: Boolean,
    val danmakuOpacity: Float,
    val skipHeadTail: Boolean,
    val speed: Float,
    val videoEnhancementMode: XfdmVideoEnhancementMode,
    val externalDanmakuOn: Boolean,
    val autoNext: Boolean,
    val autoPictureInPicture: Boolean,
    val danmakuShowTop: Boolean,
    val danmakuShowBottom: Boolean,
    val danmakuShowScroll: Boolean,
    val danmakuDensity: XfdmDanmakuDensity,
    val danmakuTextSize: XfdmDanmakuTextSize,
    val danmakuDisplayArea: XfdmDanmakuDisplayArea,
    val danmakuHitSelectEnabled: Boolean,
    val longPressSpeed: XfdmLongPressSpeed,
    val videoAspect: XfdmVideoAspect,
)
