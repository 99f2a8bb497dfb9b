/*
 * Lays out the player's settings as one scrolling column and shows it either in a bottom sheet or
 * in a right-hand fullscreen drawer. Both hosts pass their state and callbacks unchanged to the
 * same private content, so the two show the same rows in the same order. The content reads every
 * value from the PlayUiState it is given and reports each tap or drag through a callback, so a row
 * changes only after the caller supplies a new state. Small helpers draw the section headings, the
 * toggle rows and the segmented choices. Each choice finds its selected segment in a fixed list of
 * value-label pairs.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.datastore.XfdmDanmakuDensity
import com.obnetor.xfdm.core.datastore.XfdmDanmakuDisplayArea
import com.obnetor.xfdm.core.datastore.XfdmDanmakuTextSize
import com.obnetor.xfdm.core.datastore.XfdmLongPressSpeed
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmSegmentedControl
import com.obnetor.xfdm.core.ui.component.XfdmSwitch
import com.obnetor.xfdm.domain.model.play.DanmakuMode
import dev.chrisbanes.haze.HazeState
import icons.AppIcons
import theme.SpacingTokens

/**
 * The player settings: danmaku (on, opacity, kinds shown, density, text size, display area, external
 * source, tap to select) and playback (long-press speed, picture-in-picture, auto-next, skip opening and
 * ending), then the way to the playback problem report. Every choice goes out through its callback; the
 * panel keeps nothing of its own. The inline page shows it as a bottom sheet.
 */
@Composable
internal fun PlaySettingsPanel(
    state: PlayUiState,
    onDismiss: () -> Unit,
    onToggleDanmaku: () -> Unit,
    onSetDanmakuOpacity: (Float) -> Unit,
    onToggleExternalDanmaku: () -> Unit,
    onRefreshExternalDanmaku: () -> Unit,
    onToggleDanmakuModeVisibility: (DanmakuMode) -> Unit,
    onSetDanmakuDensity: (XfdmDanmakuDensity) -> Unit,
    onSetDanmakuTextSize: (XfdmDanmakuTextSize) -> Unit,
    onSetDanmakuDisplayArea: (XfdmDanmakuDisplayArea) -> Unit,
    onToggleDanmakuOption: () -> Unit,
    onSetLongPressSpeed: (XfdmLongPressSpeed) -> Unit,
    onTogglePlaybackOption: () -> Unit,
    onToggleAutoNext: () -> Unit,
    onToggleSkipHeadTail: () -> Unit,
    onOpenReport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // visible is fixed to true, so whether the sheet shows depends on whether the caller composes
    // this panel at all; onDismissRequest only reports the request through onDismiss.
    XfdmBottomSheet(visible = true, onDismissRequest = onDismiss, modifier = modifier, title = "播放设置") {
        // The horizontal inset is passed in by each host rather than set in the content, so the
        // sheet uses spaceLg while the drawer uses the wider spaceXl.
        PlaySettingsContent(
            state, onToggleDanmaku, onSetDanmakuOpacity, onToggleExternalDanmaku, onRefreshExternalDanmaku,
            onToggleDanmakuModeVisibility, onSetDanmakuDensity, onSetDanmakuTextSize, onSetDanmakuDisplayArea,
            onToggleDanmakuOption, onSetLongPressSpeed, onTogglePlaybackOption, onToggleAutoNext, onToggleSkipHeadTail,
            onOpenReport, Modifier.padding(horizontal = SpacingTokens.spaceLg),
        )
    }
}

/** The same settings as a right-hand drawer over the fullscreen (or split) player. */
@Composable
internal fun PlaySettingsDrawer(
    visibleState: MutableTransitionState<Boolean>,
    state: PlayUiState,
    hazeState: HazeState?,
    onDismiss: () -> Unit,
    onToggleDanmaku: () -> Unit,
    onSetDanmakuOpacity: (Float) -> Unit,
    onToggleExternalDanmaku: () -> Unit,
    onRefreshExternalDanmaku: () -> Unit,
    onToggleDanmakuModeVisibility: (DanmakuMode) -> Unit,
    onSetDanmakuDensity: (XfdmDanmakuDensity) -> Unit,
    onSetDanmakuTextSize: (XfdmDanmakuTextSize) -> Unit,
    onSetDanmakuDisplayArea: (XfdmDanmakuDisplayArea) -> Unit,
    onToggleDanmakuOption: () -> Unit,
    onSetLongPressSpeed: (XfdmLongPressSpeed) -> Unit,
    onTogglePlaybackOption: () -> Unit,
    onToggleAutoNext: () -> Unit,
    onToggleSkipHeadTail: () -> Unit,
    onOpenReport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // visibleState drives the drawer's enter and exit, and the two test tags let UI tests find its
    // overlay and its panel separately.
    FullscreenRightDrawer(
        visibleState = visibleState,
        hazeState = hazeState,
        overlayTestTag = "fullscreen-settings-overlay",
        panelTestTag = "fullscreen-settings-panel",
        onDismiss = onDismiss,
        modifier = modifier,
    ) {
        // The header sits above the scrolling content and does not scroll with it.
        DrawerHeader(icon = AppIcons.settings, title = "播放设置", actionDescription = "关闭播放设置", onDismiss = onDismiss)
        // weight(1f) gives the content the drawer's remaining height, which gives its own
        // verticalScroll a bounded height to scroll within.
        PlaySettingsContent(
            state, onToggleDanmaku, onSetDanmakuOpacity, onToggleExternalDanmaku, onRefreshExternalDanmaku,
            onToggleDanmakuModeVisibility, onSetDanmakuDensity, onSetDanmakuTextSize, onSetDanmakuDisplayArea,
            onToggleDanmakuOption, onSetLongPressSpeed, onTogglePlaybackOption, onToggleAutoNext, onToggleSkipHeadTail,
            onOpenReport, Modifier.weight(1f).padding(horizontal = SpacingTokens.spaceXl),
        )
    }
}

/**
 * Each list pairs a stored value with its label. The list order is the segment order, and
 * SettingsChoice marks the entry whose value equals the state's.
 */
private val densityLabels = listOf(XfdmDanmakuDensity.Sparse to "稀疏", XfdmDanmakuDensity.Normal to "适中", XfdmDanmakuDensity.Dense to "密集")
private val textSizeLabels = listOf(
    XfdmDanmakuTextSize.Tiny to "极小", XfdmDanmakuTextSize.Small to "小", XfdmDanmakuTextSize.Normal to "标准",
    XfdmDanmakuTextSize.Large to "大", XfdmDanmakuTextSize.ExtraLarge to "特大",
)
private val displayAreaLabels = listOf(
    XfdmDanmakuDisplayArea.Quarter to "1/4", XfdmDanmakuDisplayArea.Half to "1/2",
    XfdmDanmakuDisplayArea.ThreeQuarters to "3/4", XfdmDanmakuDisplayArea.Full to "满屏",
)
/**
 * Only two long-press speeds are offered; a state value not in this list would show the first
 * segment, 2x, as selected.
 */
private val longPressLabels = listOf(XfdmLongPressSpeed.X2 to "2x", XfdmLongPressSpeed.X3 to "3x")

@Composable
private fun PlaySettingsContent(
    state: PlayUiState,
    onToggleDanmaku: () -> Unit,
    onSetDanmakuOpacity: (Float) -> Unit,
    onToggleExternalDanmaku: () -> Unit,
    onRefreshExternalDanmaku: () -> Unit,
    onToggleDanmakuModeVisibility: (DanmakuMode) -> Unit,
    onSetDanmakuDensity: (XfdmDanmakuDensity) -> Unit,
    onSetDanmakuTextSize: (XfdmDanmakuTextSize) -> Unit,
    onSetDanmakuDisplayArea: (XfdmDanmakuDisplayArea) -> Unit,
    onToggleDanmakuOption: () -> Unit,
    onSetLongPressSpeed: (XfdmLongPressSpeed) -> Unit,
    onTogglePlaybackOption: () -> Unit,
    onToggleAutoNext: () -> Unit,
    onToggleSkipHeadTail: () -> Unit,
    onOpenReport: () -> Unit,
    modifier: Modifier,
) {
    // The palette is read once here for the inline texts; the helpers below read it themselves.
    val palette = playerSettingsPalette()
    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = SpacingTokens.spaceSm),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.spaceSm),
    ) {
        SettingsSection("弹幕")
        SettingsSwitch("显示弹幕", state.danmakuEnabled, onToggleDanmaku, "play-settings-danmaku")
        // The percentage truncates rather than rounds: an opacity of 0.356 gives 35.6, shown as
        // 35%.
        Text("不透明度 ${(state.danmakuOpacity * 100).toInt()}%", color = palette.textSecondary, style = MaterialTheme.typography.bodyMedium)
        // The slider has no steps and a floor of 0.1, so the lowest choice is 10%. It shows
        // state.danmakuOpacity, so it moves only as the caller stores each dragged value.
        Slider(
            value = state.danmakuOpacity,
            onValueChange = onSetDanmakuOpacity,
            valueRange = 0.1f..1f,
            modifier = Modifier.fillMaxWidth().testTag("play-settings-danmaku-opacity"),
        )
        // The three kind switches share one callback and tell it which DanmakuMode to flip.
        SettingsSwitch("滚动弹幕", state.danmakuShowScroll, { onToggleDanmakuModeVisibility(DanmakuMode.Scroll) }, "play-settings-mode-scroll")
        SettingsSwitch("顶部弹幕", state.danmakuShowTop, { onToggleDanmakuModeVisibility(DanmakuMode.Top) }, "play-settings-mode-top")
        SettingsSwitch("底部弹幕", state.danmakuShowBottom, { onToggleDanmakuModeVisibility(DanmakuMode.Bottom) }, "play-settings-mode-bottom")
        SettingsChoice("弹幕密度", densityLabels, state.danmakuDensity, onSetDanmakuDensity, "play-settings-density")
        SettingsChoice("字号", textSizeLabels, state.danmakuTextSize, onSetDanmakuTextSize, "play-settings-text-size")
        SettingsChoice("显示区域", displayAreaLabels, state.danmakuDisplayArea, onSetDanmakuDisplayArea, "play-settings-display-area")
        SettingsSwitch("外部弹幕", state.externalDanmakuEnabled, onToggleExternalDanmaku, "play-settings-external")
        // Refreshing only means something while the external source is on.
        if (state.externalDanmakuEnabled) {
            // clickable comes before padding, so the vertical padding is part of the tappable
            // area.
            Text(
                "刷新外部弹幕",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.clickable(onClick = onRefreshExternalDanmaku).padding(vertical = SpacingTokens.spaceXs)
                    .testTag("play-settings-external-refresh"),
            )
        }
        SettingsSwitch("点击弹幕可选中", state.danmakuHitSelectEnabled, onToggleDanmakuOption, "play-settings-danmaku-hit")

        SettingsSection("播放")
        SettingsChoice("长按倍速", longPressLabels, state.longPressSpeed, onSetLongPressSpeed, "play-settings-long-press")
        SettingsSwitch("自动连播", state.autoNext, onToggleAutoNext, "play-settings-auto-next")
        SettingsSwitch("跳过片头片尾", state.skipHeadTail, onToggleSkipHeadTail, "play-settings-skip-head-tail")
        // Auto picture-in-picture reports through onTogglePlaybackOption, as tap-to-select above
        // reports through onToggleDanmakuOption.
        SettingsSwitch("离开时自动画中画", state.autoPiP, onTogglePlaybackOption, "play-settings-auto-pip")
        // The link fills the width, and its padding lies inside the clickable area, so the whole
        // band takes the tap.
        Text(
            "播放遇到问题？反馈给我们",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenReport).padding(vertical = SpacingTokens.spaceMd)
                .testTag("play-settings-report"),
        )
    }
}

@Composable
private fun SettingsSection(title: String) {
    // Its top padding adds to the column's spacing, so each section stands further apart from the
    // rows above it.
    Text(
        title,
        color = playerSettingsPalette().textPrimary,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = SpacingTokens.spaceSm),
    )
}

@Composable
private fun SettingsSwitch(label: String, checked: Boolean, onToggle: () -> Unit, tag: String) {
    // The row stays at least 44dp tall, and a tap anywhere on it toggles, not only a tap on the
    // switch.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable(onClick = onToggle).testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = playerSettingsPalette().textSecondary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        // The switch ignores the new checked value and calls onToggle, so it inverts whatever the
        // caller holds; checked only mirrors the state.
        XfdmSwitch(checked = checked, onCheckedChange = { onToggle() })
    }
}

@Composable
private fun <T> SettingsChoice(label: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit, tag: String) {
    Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.spaceXs)) {
        Text(label, color = playerSettingsPalette().textSecondary, style = MaterialTheme.typography.bodyMedium)
        // indexOfFirst gives -1 for a value missing from options, and coerceAtLeast(0) then marks
        // the first segment instead of none. A tap maps the segment index back to its value, so
        // index 1 of densityLabels sends Normal.
        XfdmSegmentedControl(
            options = options.map { it.second },
            selectedIndex = options.indexOfFirst { it.first == selected }.coerceAtLeast(0),
            onSelected = { onSelect(options[it].first) },
            modifier = Modifier.fillMaxWidth().testTag(tag),
        )
    }
}
