/*
 * Renders the player's option panels and drawers, and supplies the motion, glass background and
 * colour palette they share. PlayPanels reads state.panel once per composition and passes the
 * result two ways. It goes into the transition holder, which animates the drawers, and, in inline
 * presentation, it also picks one in-place panel. Every drawer is composed on each pass, and its
 * own transition state decides whether it shows. Most selection callbacks first forward the choice
 * and then close the panel, so the caller sees the choice before the panel goes away.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import anime.detail.AnimeEpisode

import com.obnetor.xfdm.core.datastore.XfdmDanmakuDensity
import com.obnetor.xfdm.core.datastore.XfdmDanmakuDisplayArea
import com.obnetor.xfdm.core.datastore.XfdmDanmakuTextSize
import com.obnetor.xfdm.core.datastore.XfdmLongPressSpeed
import com.obnetor.xfdm.core.datastore.XfdmVideoAspect
import com.obnetor.xfdm.core.datastore.XfdmVideoEnhancementMode
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import com.obnetor.xfdm.domain.model.play.DanmakuMode
import com.obnetor.xfdm.feature.play.watchtogether.LocalPlaybackGuard

import dev.chrisbanes.haze.HazeInputScale
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeChild

import engine.VideoEnhancementInfo
import engine.VideoQualityOption

import theme.AppMotion
import theme.AppTheme

/**
 * Static local that defaults to false when no ancestor provides it; playerSettingsPalette reads it
 * as its default argument. Because it is static, changing the provided value recomposes the whole
 * provided subtree.
 */
val LocalFullscreen = staticCompositionLocalOf { false }
/**
 * Also defaults to false; PlayPanels provides it only around the drawers, so the inline panels
 * always read false.
 */
val LocalSplit = staticCompositionLocalOf { false }

/**
 * Callbacks with default no-op bodies, such as onSetSkipSeconds or onSetVideoAspect, leave the
 * matching control without effect when the caller omits them. The presentation defaults from
 * fullscreen alone, so the split presentation has to be passed in explicitly.
 */
@Composable
fun PlayPanels(
    state: PlayUiState,
    fullscreen: Boolean,
    presentation: PlayPresentation = if (fullscreen) PlayPresentation.Fullscreen else PlayPresentation.Inline,
    hazeState: HazeState? = null,
    panelStates: PlayPanelTransitions? = null,
    videoQualities: List<VideoQualityOption>,
    selectedVideoQuality: String?,
    onClosePanel: () -> Unit,
    onPlaybackRouteSelected: (String) -> Unit,
    onEpisodeSelected: (AnimeEpisode) -> Unit,
    onSetSpeed: (Float) -> Unit,
    onSetSkipSeconds: (Int) -> Unit = {},
    onSelectVideoQuality: (String?) -> Unit,
    videoEnhancementStatus: VideoEnhancementStatus = VideoEnhancementStatus.Off,
    videoEnhancementOptions: VideoEnhancementInfo? = null,
    onSelectVideoEnhancement: (XfdmVideoEnhancementMode) -> Unit = {},
    onToggleDanmaku: () -> Unit,
    onSetDanmakuOpacity: (Float) -> Unit,
    onToggleExternalDanmaku: () -> Unit,
    onRefreshExternalDanmaku: () -> Unit,
    onToggleDanmakuModeVisibility: (DanmakuMode) -> Unit,
    onSetDanmakuDensity: (XfdmDanmakuDensity) -> Unit,
    onSetDanmakuTextSize: (XfdmDanmakuTextSize) -> Unit,
    onSetDanmakuDisplayArea: (XfdmDanmakuDisplayArea) -> Unit = {},
    onToggleDanmakuOption: () -> Unit = {},
    onSetLongPressSpeed: (XfdmLongPressSpeed) -> Unit = {},
    onSetVideoAspect: (XfdmVideoAspect) -> Unit = {},
    onTogglePlaybackOption: () -> Unit = {},
    onToggleAutoNext: () -> Unit,
    onToggleSkipHeadTail: () -> Unit = {},
    onDanmakuColorSelected: (String) -> Unit,
    onDanmakuModeSelected: (DanmakuMode) -> Unit,
    onDanmakuDraftChanged: (String) -> Unit,
    onSendDanmaku: () -> Unit,
    onOpenExam: () -> Unit,
    onOpenReport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When the caller does not hoist panelStates, a locally remembered holder keeps the drawer
    // animations alive across recompositions. If panelStates later switches from null to non-null,
    // this local instance is simply ignored.
    val transitionStates = panelStates ?: remember { PlayPanelTransitions() }
    // setPanelVisibility runs on every composition with the current panel, so the drawer targets
    // always follow state.panel without a separate effect.
    val isSplit = presentation == PlayPresentation.Split
    // Fullscreen and split presentations show the panels as drawers.
    transitionStates.setPanelVisibility(presentation == PlayPresentation.Fullscreen || isSplit, state.panel)

    // Inline presentation shows the panels in place.
    when (state.panel) {
        // With no panel open, nothing is drawn inline, but the drawers below are still composed
        // and can finish animating out.
        null -> Unit
        // Inline panels are gated on Inline presentation only, because fullscreen and split rely
        // on the drawer of the same kind instead.
        PlayPanel.Episodes -> if (presentation == PlayPresentation.Inline) {
            PlayEpisodesPanel(
                state,
                onClosePanel,
                { episode ->
                    onEpisodeSelected(episode)
                    // The selection is forwarded before closing, so the caller handles the episode
                    // while the panel is still marked open.
                    onClosePanel()
                },
                modifier,
            )
        }
        PlayPanel.Source -> if (presentation == PlayPresentation.Inline) {
            PlaySourcePanel(
                state,
                onClosePanel,
                { url ->
                    onPlaybackRouteSelected(url)
                    onClosePanel()
                },
                modifier,
            )
        }
        PlayPanel.Quality -> if (presentation == PlayPresentation.Inline) {
            PlayQualityPanel(
                videoQualities,
                selectedVideoQuality,
                onClosePanel,
                {
                    onSelectVideoQuality(it)
                    onClosePanel()
                },
                modifier,
            )
        }
        PlayPanel.VideoAspect -> if (presentation == PlayPresentation.Inline) {
            PlayVideoAspectPanel(
                state.videoAspect,
                onClosePanel,
                { aspect ->
                    onSetVideoAspect(aspect)
                    onClosePanel()
                },
                modifier,
            )
        }
        PlayPanel.Speed -> if (presentation == PlayPresentation.Inline) {
            // Shows the speed as reported by the playback guard for state.speed, not the raw
            // stored value, and the speed drawer does the same.
            PlaySpeedPanel(
                LocalPlaybackGuard.current.effectiveSpeed(state.speed),
                onClosePanel,
                {
                    onSetSpeed(it)
                    onClosePanel()
                },
                modifier,
            )
        }
        // This panel and SkipForward have no inline form, so in inline presentation selecting them
        // draws nothing here. Only their drawers can render them.
        PlayPanel.VideoEnhancement -> Unit
        PlayPanel.SkipForward -> Unit
        PlayPanel.Settings -> if (presentation == PlayPresentation.Inline) {
            PlaySettingsPanel(
                state,
                onClosePanel,
                onToggleDanmaku,
                onSetDanmakuOpacity,
                onToggleExternalDanmaku,
                onRefreshExternalDanmaku,
                onToggleDanmakuModeVisibility,
                onSetDanmakuDensity,
                onSetDanmakuTextSize,
                onSetDanmakuDisplayArea,
                onToggleDanmakuOption,
                onSetLongPressSpeed,
                onTogglePlaybackOption,
                onToggleAutoNext,
                onToggleSkipHeadTail,
                {
                    // The order is reversed from the other selections: settings closes first, then
                    // the report is opened.
                    onClosePanel()
                    onOpenReport()
                },
                modifier,
            )
        }
        // The composer callbacks are passed straight through, so sending or changing the draft
        // does not close the panel.
        PlayPanel.DanmakuComposer -> if (presentation == PlayPresentation.Inline) {
            PlayDanmakuComposerPanel(
                state,
                onClosePanel,
                onDanmakuColorSelected,
                onDanmakuModeSelected,
                onDanmakuDraftChanged,
                onSendDanmaku,
                onOpenExam,
                modifier,
            )
        }
        // Unlike every other panel, the report panel is not gated on presentation and appears
        // inline in fullscreen and split too. Its confirm action only closes it.
        PlayPanel.Report -> PlayReportPanel(
            onClosePanel,
            { onClosePanel() },
            modifier,
        )
    }

    // Every drawer is composed on every pass regardless of presentation. Whether a drawer appears
    // depends only on its own state in transitionStates.
    CompositionLocalProvider(LocalSplit provides isSplit) {
        PlayEpisodesDrawer(
            transitionStates.episodesPanelState,
            state,
            hazeState,
            onClosePanel,
            onPlaybackRouteSelected,
            { episode ->
                onEpisodeSelected(episode)
                onClosePanel()
            },
            modifier,
        )
        PlaySourceDrawer(
            transitionStates.sourcePanelState,
            state,
            hazeState,
            onClosePanel,
            { url ->
                onPlaybackRouteSelected(url)
                onClosePanel()
            },
            modifier,
        )
        // This drawer receives the same guard-adjusted speed as the inline speed panel.
        PlaySpeedDrawer(
            transitionStates.speedPanelState,
            LocalPlaybackGuard.current.effectiveSpeed(state.speed),
            hazeState,
            onClosePanel,
            {
                onSetSpeed(it)
                onClosePanel()
            },
            modifier,
        )
        // Skip-forward exists only as a drawer. Picking a value calls onSetSkipSeconds, a no-op by
        // default, and then closes the drawer.
        PlaySkipForwardDrawer(
            transitionStates.skipForwardPanelState,
            hazeState,
            onClosePanel,
            {
                onSetSkipSeconds(it)
                onClosePanel()
            },
            modifier,
        )
        PlayQualityDrawer(
            transitionStates.qualityPanelState,
            videoQualities,
            selectedVideoQuality,
            hazeState,
            onClosePanel,
            {
                onSelectVideoQuality(it)
                onClosePanel()
            },
            modifier,
        )
        PlayVideoAspectDrawer(
            transitionStates.videoAspectPanelState,
            state.videoAspect,
            hazeState,
            onClosePanel,
            { aspect ->
                onSetVideoAspect(aspect)
                onClosePanel()
            },
            modifier,
        )
        // The enhancement choice is passed through without closing, so the drawer stays open while
        // the mode changes.
        PlayVideoEnhancementDrawer(
            transitionStates.videoEnhancementPanelState,
            state.videoEnhancementMode,
            videoEnhancementStatus,
            videoEnhancementOptions,
            hazeState,
            onClosePanel,
            onSelectVideoEnhancement,
            modifier,
        )
        PlayDanmakuComposerDrawer(
            transitionStates.danmakuComposerPanelState,
            state,
            hazeState,
            onClosePanel,
            onDanmakuColorSelected,
            onDanmakuModeSelected,
            onDanmakuDraftChanged,
            onSendDanmaku,
            onOpenExam,
            modifier,
        )
        PlaySettingsDrawer(
            transitionStates.settingsPanelState,
            state,
            hazeState,
            onClosePanel,
            onToggleDanmaku,
            onSetDanmakuOpacity,
            onToggleExternalDanmaku,
            onRefreshExternalDanmaku,
            onToggleDanmakuModeVisibility,
            onSetDanmakuDensity,
            onSetDanmakuTextSize,
            onSetDanmakuDisplayArea,
            onToggleDanmakuOption,
            onSetLongPressSpeed,
            onTogglePlaybackOption,
            onToggleAutoNext,
            onToggleSkipHeadTail,
            {
                onClosePanel()
                onOpenReport()
            },
            modifier,
        )
    }
}

/**
 * The drawer starts one fifth of its own width away and slides in over 220 ms. For example, a 1000
 * px wide drawer starts 200 px along the x axis from its final position.
 */
@Composable
fun drawerEnterTransition(): EnterTransition = slideInHorizontally(
    animationSpec = tween(
        durationMillis = 220,
        easing = AppMotion.standardEasing,
    ),
    initialOffsetX = { it / 5 },
)

/**
 * Exit is shorter and travels less than entry: 150 ms and one seventh of the width. With integer
 * division, a 1000 px drawer moves 142 px. This function is not marked composable, unlike the
 * entry transition.
 */
fun drawerExitTransition(): ExitTransition = slideOutHorizontally(
    animationSpec = tween(
        durationMillis = 150,
        easing = AppMotion.standardEasing,
    ),
    targetOffsetX = { it / 7 },
)

/**
 * With a haze source, the surface blurs the content behind it under a mediaSurface tint at 0.68
 * alpha. Without one, it paints plain opaque mediaSurface, so callers get a readable background
 * either way.
 */
@Composable
fun mediaGlassModifier(hazeState: HazeState?): Modifier {
    val colors = AppTheme.extendedColors
    return if (hazeState != null) {
        Modifier.hazeChild(
            hazeState,
            HazeStyle(
                colors.mediaSurface.copy(alpha = 1f),
                HazeTint(colors.mediaSurface.copy(alpha = 0.68f)),
                20.dp,
                0.05f,
            ),
        ) {
            // Samples the blurred content at a fixed 0.66 input scale rather than full resolution.
            inputScale = HazeInputScale.Fixed(0.66f)
        }
    } else {
        // Without a blur source, fall back to an opaque background.
        Modifier.background(colors.mediaSurface.copy(alpha = 1f))
    }
}

/**
 * Builds the palette from the fullscreen flag, which defaults to LocalFullscreen and so to false
 * when nothing provides it.
 */
@Composable
fun playerSettingsPalette(fullscreen: Boolean = LocalFullscreen.current): PlayerSettingsPalette {
    val colors = AppTheme.extendedColors
    val colorScheme = MaterialTheme.colorScheme
    // Fullscreen derives every entry from onMediaSurface, either opaque or at a fixed alpha step,
    // so the palette stays readable over the media surface and does not depend on the app theme.
    return if (fullscreen) {
        PlayerSettingsPalette(
            colors.mediaSurface,
            colors.onMediaSurface,
            colors.onMediaSurface,
            colors.onMediaSurface.copy(alpha = 0.66f),
            colors.onMediaSurface.copy(alpha = 0.48f),
            colors.onMediaSurface.copy(alpha = 0.3f),
            colors.onMediaSurface.copy(alpha = 0.1f),
            colors.onMediaSurface.copy(alpha = 0.07f),
            colors.onMediaSurface.copy(alpha = 0.03f),
            colors.onMediaSurface.copy(alpha = 0.14f),
            colors.onMediaSurface.copy(alpha = 0.07f),
            colors.onMediaSurface.copy(alpha = 0.18f),
            colors.onMediaSurface,
        )
    } else {
        // Outside fullscreen, the entries come from the Material colour scheme and the app's
        // extended colours, so the palette follows the current theme. Some entries share a colour,
        // for example outline appears twice.
        PlayerSettingsPalette(
            colorScheme.surface,
            colorScheme.onSurface,
            colors.textPrimary,
            colors.textSecondary,
            colorScheme.secondary,
            colors.textTertiary,
            colorScheme.secondaryContainer,
            colorScheme.surfaceVariant,
            colorScheme.surfaceVariant.copy(alpha = 0.55f),
            colors.outline,
            colors.outlineVariant,
            colors.outline,
            colorScheme.primary,
        )
    }
}
