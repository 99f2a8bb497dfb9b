/*
 * Builds a settings screen inside a titled scaffold with three sections: an appearance card
 * holding a theme picker, a general card, and a privacy, about and update card, followed by
 * centred last-check text. Every choice leaves through a callback, and the only state held here is
 * whether the withdraw-consent confirmation dialog is showing. The privacy row sets that flag, and
 * confirm, cancel or outside dismissal clear it. The theme picker walks themeModeOptions to draw
 * one equal-width tile per mode, each with a miniature preview face and an animated check mark on
 * the selected tile, and shows the selected entry's hint below the row.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.datastore.XfdmThemeMode
import com.obnetor.xfdm.core.ui.component.XfdmDialog
import com.obnetor.xfdm.core.ui.component.XfdmSettingsCard
import com.obnetor.xfdm.core.ui.component.XfdmSettingsRow
import com.obnetor.xfdm.core.ui.component.XfdmSettingsRowDivider
import com.obnetor.xfdm.core.ui.component.XfdmSettingsScaffold
import com.obnetor.xfdm.core.ui.component.XfdmSettingsSectionLabel
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import icons.AppIcons
import theme.AppColors
import theme.AppShapes2
import theme.MotionTokens
import theme.SpacingTokens
import theme.XfdmTheme

/**
 * Apart from the dialog flag, everything shown comes from parameters, so the caller must pass new
 * values, such as a changed themeMode or isChecking, for the screen to update after a callback
 * fires.
 */
@Composable
fun ProfileSettingsScreen(
    themeMode: XfdmThemeMode,
    onThemeModeSelected: (XfdmThemeMode) -> Unit,
    onBackClick: () -> Unit,
    onPreferencesClick: () -> Unit = {},
    /** 检查更新入口的副标题。 */
    checkUpdateSubtitle: String = "检查是否有新版本",
    appVersion: String = "",
    /** 已发现新版本。 */
    hasNewVersion: Boolean = false,
    /** 正在检查更新；检查期间不显示新版本标记。 */
    isChecking: Boolean = false,
    /** 底部"上次检查更新"文本。 */
    lastCheckText: String = "上次检查更新：尚未检查",
    onCheckUpdateClick: () -> Unit = {},
    onStorageClick: () -> Unit = {},
    // 当前未使用。
    onExtraAction: () -> Unit = {},
    onAboutClick: () -> Unit = {},
    // 以下两个参数当前未使用。
    switchEnabled: Boolean = true,
    onSwitchChange: (Boolean) -> Unit = {},
    /** 用户确认"撤回隐私同意"后触发的回调。 */
    onWithdrawConsent: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    /** 是否显示"撤回同意"二次确认弹窗。 */
    var showWithdrawDialog by remember { mutableStateOf(false) }

    XfdmSettingsScaffold(
        title = "设置",
        onBackClick = onBackClick,
        modifier = modifier,
    ) {
        XfdmSettingsSectionLabel(
            "外观",
            Modifier.padding(top = SpacingTokens.compactSpacing()),
        )
        XfdmSettingsCard {
            SettingsThemePicker(
                selectedMode = themeMode,
                onModeSelected = onThemeModeSelected,
            )
        }

        XfdmSettingsSectionLabel(
            "通用",
            Modifier.padding(top = SpacingTokens.sectionSpacing()),
        )
        XfdmSettingsCard {
            XfdmSettingsRow(
                title = "偏好设置",
                testTag = "profile-settings-operation",
                iconRes = AppIcons.preferences(),
                subtitle = "底栏样式、播放手势等",
                onClick = onPreferencesClick,
            )
            XfdmSettingsRowDivider()
            XfdmSettingsRow(
                title = "存储管理",
                testTag = "profile-settings-downloads",
                iconRes = AppIcons.storage(),
                subtitle = "清理缓存、管理离线下载与存储空间",
                onClick = onStorageClick,
            )
        }

        XfdmSettingsSectionLabel(
            "隐私、关于与更新",
            Modifier.padding(top = SpacingTokens.sectionSpacing()),
        )
        XfdmSettingsCard {
            // Tapping this row only opens the confirmation dialog; onWithdrawConsent runs only
            // from the dialog's confirm button.
            XfdmSettingsRow(
                title = "隐私与数据处理",
                testTag = "profile-settings-withdraw-privacy",
                iconRes = AppIcons.hideLogin(),
                subtitle = "撤回同意并停止后续统计与诊断",
                onClick = { showWithdrawDialog = true },
            )
            XfdmSettingsRowDivider()
            // The badge needs hasNewVersion true and isChecking false, so hasNewVersion=true with
            // isChecking=true gives no badge while the row shows its loading state. The chevron is
            // hidden for this row.
            XfdmSettingsRow(
                title = "检查更新",
                testTag = "profile-settings-check-update",
                iconRes = AppIcons.onLifecycleEvent(),
                subtitle = checkUpdateSubtitle,
                badge = if (hasNewVersion && !isChecking) "新版本" else null,
                showChevron = false,
                loading = isChecking,
                onClick = onCheckUpdateClick,
            )
            XfdmSettingsRowDivider()
            // A blank or empty appVersion makes the subtitle null, so the row shows no version
            // line; any non-blank value is shown with a "v" prefix.
            XfdmSettingsRow(
                title = "关于稀饭动漫",
                testTag = "profile-settings-about",
                iconRes = AppIcons.about(),
                subtitle = appVersion.takeIf { it.isNotBlank() }?.let { "v$it" },
                onClick = onAboutClick,
            )
        }

        // "上次检查更新"信息，显示在底部
        Text(
            text = lastCheckText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp),
            color = XfdmTheme.colors.text2,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }

    // 撤回隐私同意二次确认弹窗。
    XfdmDialog(
        visible = showWithdrawDialog,
        title = "撤回隐私同意？",
        confirmText = "撤回并退出",
        onConfirm = {
            showWithdrawDialog = false
            onWithdrawConsent()
        },
        onDismiss = { showWithdrawDialog = false },
        text = "撤回后将立即停止后续统计以及 Bugly 与 Sentry 的崩溃、卡顿和问题诊断，并退出应用。再次打开时需要重新选择。",
        dismissText = "取消",
        onDismissRequest = { showWithdrawDialog = false },
        iconRes = AppIcons.hideLogin(),
    )
}

/**
 * Draws the three mode tiles in one row and, below them, the hint text of whichever mode is
 * selected.
 */
@Composable
private fun SettingsThemePicker(
    selectedMode: XfdmThemeMode,
    onModeSelected: (XfdmThemeMode) -> Unit,
) {
    // first throws if selectedMode has no entry in themeModeOptions, so every mode that can be
    // passed in needs a matching entry in that list.
    val selectedMeta = themeModeOptions.first { it.mode == selectedMode }
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = SpacingTokens.cardPadding(),
                    top = SpacingTokens.cardPadding(),
                    end = SpacingTokens.cardPadding(),
                    bottom = SpacingTokens.compactSpacing(),
                ),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on each tile gives the three tiles equal shares of the row width that
            // remains after the itemSpacing gaps.
            themeModeOptions.forEach { item ->
                ThemeModeOption(
                    option = item,
                    selected = item.mode == selectedMode,
                    onClick = { onModeSelected(item.mode) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Text(
            text = selectedMeta.hint,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = SpacingTokens.cardPadding(),
                    end = SpacingTokens.cardPadding(),
                    bottom = SpacingTokens.itemSpacing(),
                ),
            color = XfdmTheme.colors.text2,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Draws one selectable tile: a bordered preview box with an optional check mark, and a label under
 * it.
 */
@Composable
private fun ThemeModeOption(
    option: ThemeOption,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The accent and label colours follow the app's current dark or light state, not the mode this
    // tile previews, so all three tiles use the same accent.
    val darkTheme = XfdmTheme.isDarkTheme
    val selectedAccent = if (darkTheme) AppColors.accentDark() else AppColors.accentLight()
    val selectedContent = if (darkTheme) AppColors.selectedTextDark() else AppColors.selectedTextLight()
    // mergeDescendants makes the whole column a single accessibility node announced as a radio
    // button. When selected, its description is prefixed with the current-selection text instead
    // of being just the label.
    Column(
        modifier = modifier
            .semantics(mergeDescendants = true) {
                role = Role.RadioButton
                this.selected = selected
                contentDescription = if (selected) {
                    "当前选择：${option.label}"
                } else {
                    option.label
                }
            }
            .debouncedClickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The box is clipped and bordered with the same card shape, so the preview faces stay
        // inside the rounded corners. A selected tile gets a 2dp accent border; any other tile
        // gets a 1dp border in the vip1 colour.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp)
                .clip(AppShapes2.card())
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) selectedAccent else XfdmTheme.colors.vip1,
                    shape = AppShapes2.card(),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Each preview face fills the whole box. For System, the light face is clipped to the
            // left slant and the dark face to the right slant, so together they split the tile
            // along one diagonal.
            when (option.mode) {
                XfdmThemeMode.System -> {
                    ThemePreviewFace(
                        modifier = Modifier.clip(leftSlantShape),
                        darkPreview = false,
                    )
                    ThemePreviewFace(
                        modifier = Modifier.clip(rightSlantShape),
                        darkPreview = true,
                    )
                }

                XfdmThemeMode.Light -> ThemePreviewFace(darkPreview = false)
                XfdmThemeMode.Dark -> ThemePreviewFace(darkPreview = true)
            }
            // The check mark is placed after the faces, so it is drawn on top of them in the
            // bottom-end corner.
            ThemePreviewCheck(
                visible = selected,
                accent = selectedAccent,
            )
        }
        Text(
            text = option.label,
            modifier = Modifier.padding(
                top = SpacingTokens.compactSpacing(),
                bottom = SpacingTokens.labelSpacing(),
            ),
            color = if (selected) selectedContent else XfdmTheme.colors.text2,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

/**
 * Fades and scales a round accent badge with a white check icon in the bottom-end corner of the
 * preview box.
 */
@Composable
private fun ThemePreviewCheck(
    visible: Boolean,
    accent: Color,
) {
    // progress moves toward 1 when visible and back toward 0 when hidden, over 220 ms, so
    // deselecting a tile plays a fade-out instead of removing the mark at once.
    val progress by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(
            durationMillis = 220,
            easing = MotionTokens.easing(),
        ),
        label = "theme-preview-check",
    )
    // The badge is left out only once progress has reached exactly 0, which means it is still
    // drawn while the fade-out runs.
    if (progress == 0f) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(6.dp),
        contentAlignment = Alignment.BottomEnd,
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .graphicsLayer {
                    alpha = progress
                    // Scale runs from 0.6 at progress 0 to 1.0 at progress 1; for example,
                    // progress 0.5 gives scale 0.8 and alpha 0.5.
                    scaleX = 0.6f + 0.4f * progress
                    scaleY = 0.6f + 0.4f * progress
                }
                .clip(CircleShape)
                .background(accent),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(id = AppIcons.check()),
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(10.dp),
            )
        }
    }
}

/**
 * Draws a miniature mock page: an avatar dot with a search bar, a wide content bar, and a short
 * highlight bar.
 */
@Composable
private fun ThemePreviewFace(
    darkPreview: Boolean,
    modifier: Modifier = Modifier,
) {
    // Background, search and line colours are fixed by darkPreview rather than by the current
    // theme, so the light face stays light even while the app is dark. The avatar gradient is the
    // exception and follows XfdmTheme.
    val bg = if (darkPreview) Color(0xFF1A1A1A) else Color.White
    val searchBg = if (darkPreview) Color(0xFFECECEC).copy(alpha = 0.22f)
    else Color(0xFF1A1A1A).copy(alpha = 0.18f)
    val line = if (darkPreview) Color(0xFF2C2A2B) else Color(0xFFF5F2F3)
    val highlight = if (darkPreview) AppColors.previewHighlightDark() else AppColors.previewHighlightLight()
    // The bottom padding is 0, so the content stacks from the top and anything that does not fit
    // is cut off at the bottom edge of the clipped tile.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(bg)
            .padding(start = 9.dp, top = 9.dp, end = 9.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Inside this row, weight(1f) lets the search bar take whatever width is left after the
        // 9dp dot and the 4dp spacer.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            colors = XfdmTheme.colors.avatarGradient,
                        ),
                    ),
            )
            Spacer(Modifier.width(4.dp))
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(4.dp)
                    .clip(AppShapes2.bar())
                    .background(searchBg),
            )
        }
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(16.dp)
                .clip(AppShapes2.bar())
                .background(line),
        )
        Spacer(Modifier.height(5.dp))
        Box(
            modifier = Modifier
                .width(26.dp)
                .height(7.dp)
                .clip(AppShapes2.bar())
                .background(highlight),
        )
    }
}

/**
 * The list order sets the left-to-right order of the tiles. Each entry pairs a mode with its tile
 * label and with the hint shown when that mode is selected.
 */
private val themeModeOptions = listOf(
    ThemeOption(XfdmThemeMode.System, "跟随系统", "使用设备当前外观"),
    ThemeOption(XfdmThemeMode.Light, "亮色", "始终使用亮色界面"),
    ThemeOption(XfdmThemeMode.Dark, "暗色", "始终使用暗色界面"),
)

/**
 * Covers the left part of the tile, cut by a slanted edge that runs from 62% of the width at the
 * top to 38% at the bottom. On a 100px-wide tile, that edge goes from x=62 on the top edge to x=38
 * on the bottom edge.
 */
private val leftSlantShape = GenericShape { size, _ ->
    moveTo(0f, 0f)
    lineTo(size.width * 0.62f, 0f)
    lineTo(size.width * 0.38f, size.height)
    lineTo(0f, size.height)
    close()
}

/**
 * Uses the same two points as leftSlantShape but covers the right part, so the two shapes meet
 * along the slant without a gap or overlap.
 */
private val rightSlantShape = GenericShape { size, _ ->
    moveTo(size.width * 0.62f, 0f)
    lineTo(size.width, 0f)
    lineTo(size.width, size.height)
    lineTo(size.width * 0.38f, size.height)
    close()
}
