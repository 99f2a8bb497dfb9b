/*
 * Copies each emitted player settings snapshot into the matching UI state fields in one atomic
 * update. It then compares against the state from before the update to decide whether the playback
 * session must be reset.
 */
package com.obnetor.xfdm.feature.play

import kotlinx.coroutines.flow.getAndUpdate

class SettingsCollector(private val model: PlayViewModel) : kotlinx.coroutines.flow.FlowCollector<com.obnetor.xfdm.core.datastore.XfdmPlayerSettings> {
    override suspend fun emit(value: com.obnetor.xfdm.core.datastore.XfdmPlayerSettings) = applySettings(value)

    suspend fun applySettings(settings: com.obnetor.xfdm.core.datastore.XfdmPlayerSettings) {
        // getAndUpdate returns the state from before the copy, which the autoNext check needs;
        // reading _uiState.value afterwards would already show the new setting.
        val previous = model._uiState.getAndUpdate {
            it.copy(
                danmakuEnabled = settings.danmakuOn,
                danmakuOpacity = settings.danmakuOpacity,
                skipHeadTail = settings.skipHeadTail,
                speed = settings.speed,
                videoEnhancementMode = settings.videoEnhancementMode,
                externalDanmakuEnabled = settings.externalDanmakuOn,
                autoNext = settings.autoNext,
                autoPiP = settings.autoPictureInPicture,
                danmakuShowTop = settings.danmakuShowTop,
                danmakuShowBottom = settings.danmakuShowBottom,
                danmakuShowScroll = settings.danmakuShowScroll,
                danmakuDensity = settings.danmakuDensity,
                danmakuTextSize = settings.danmakuTextSize,
                danmakuDisplayArea = settings.danmakuDisplayArea,
                longPressSpeed = settings.longPressSpeed,
                videoAspect = settings.videoAspect,
                danmakuHitSelectEnabled = settings.danmakuHitSelectEnabled,
            )
        }
        // Turning autoNext off resets the playback session after the state update, only when it
        // was previously on.
        if (previous.autoNext && !settings.autoNext) {
            // For example, true then false resets once; a later emission with false again finds
            // previous false and does nothing.
            model.resetPlaybackSession()
        }
    }
}
