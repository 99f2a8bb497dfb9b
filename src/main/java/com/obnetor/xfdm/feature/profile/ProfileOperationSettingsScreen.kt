/*
 * Renders a navigation card and a playback card of switches and passes every change to
 * caller-supplied callbacks, so the caller owns all setting values. The navigation card maps two
 * switches onto the three-valued navigation bar style: Solid, Material or LiquidGlass. The only
 * local state is a confirmation flag. Turning forced high quality on opens a dialog rather than
 * calling back, and only that dialog's confirm button reports true.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.obnetor.xfdm.core.datastore.XfdmNavigationBarStyle
import com.obnetor.xfdm.core.ui.component.XfdmDialog
import com.obnetor.xfdm.core.ui.component.XfdmSettingsCard
import com.obnetor.xfdm.core.ui.component.XfdmSettingsRowDivider
import com.obnetor.xfdm.core.ui.component.XfdmSettingsScaffold
import com.obnetor.xfdm.core.ui.component.XfdmSettingsSectionLabel
import com.obnetor.xfdm.core.ui.component.XfdmSettingsSwitchRow
import icons.AppIcons
import theme.SpacingTokens

/**
 * 偏好设置二级页。
 *
 * 页面只组织“导航”和“播放”两个设置分区。
 */
@Composable
fun ProfileOperationSettingsScreen(
    navigationBarStyle: XfdmNavigationBarStyle,
    onNavigationBarStyleSelected: (XfdmNavigationBarStyle) -> Unit,
    onBackClick: () -> Unit,
    doubleTapSideSeek: Boolean = false,
    onDoubleTapSideSeekChange: (Boolean) -> Unit = {},
    forceHighQuality: Boolean = false,
    onForceHighQualityChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Kept with remember, so the pending confirmation lasts across recompositions but not across
    // recreation of the composition; while it is true the dialog below is visible.
    var pendingHlsLockConfirm by remember { mutableStateOf(false) }
    XfdmSettingsScaffold(
        title = "偏好设置",
        onBackClick = onBackClick,
        modifier = modifier.testTag("profile-operation-settings")
    ) {
        XfdmSettingsSectionLabel(
            text = "导航",
            modifier = Modifier.padding(top = SpacingTokens.navigationSectionTop)
        )
        XfdmSettingsCard {
            val icons = AppIcons
            // The switch shows on for both Material and LiquidGlass. Turning it off from either
            // one selects Solid. Turning it on always selects Material, so a user who had
            // LiquidGlass does not get it back directly.
            XfdmSettingsSwitchRow(
                title = "高级材质底栏",
                checked = navigationBarStyle != XfdmNavigationBarStyle.Solid,
                onCheckedChange = { enabled ->
                    onNavigationBarStyleSelected(
                        if (enabled) XfdmNavigationBarStyle.Material else XfdmNavigationBarStyle.Solid
                    )
                },
                subtitle = "关闭后底栏使用纯色；开启后可进一步启用液态玻璃",
                iconRes = icons.navigationMaterialIcon(),
                testTag = "profile-settings-navigation-material",
                switchTestTag = "profile-settings-navigation-material-switch"
            )
            // The glass row exists only when a material style is active. LiquidGlass is therefore
            // reached only through Material, and switching the row off falls back to Material
            // rather than Solid.
            if (navigationBarStyle != XfdmNavigationBarStyle.Solid) {
                XfdmSettingsRowDivider()
                XfdmSettingsSwitchRow(
                    title = "液态玻璃底栏",
                    checked = navigationBarStyle == XfdmNavigationBarStyle.LiquidGlass,
                    onCheckedChange = { enabled ->
                        onNavigationBarStyleSelected(
                            if (enabled) XfdmNavigationBarStyle.LiquidGlass else XfdmNavigationBarStyle.Material
                        )
                    },
                    subtitle = "开启后，将应用导航栏替换为液态玻璃样式",
                    iconRes = icons.liquidGlassNavIcon(),
                    testTag = "profile-settings-liquid-glass-navigation",
                    switchTestTag = "profile-settings-liquid-glass-navigation-switch"
                )
            }
        }

        XfdmSettingsSectionLabel(
            text = "播放",
            modifier = Modifier.padding(top = SpacingTokens.playbackSectionTop)
        )
        XfdmSettingsCard {
            val icons = AppIcons
            // This switch is wired straight to the caller with no confirmation step, unlike the
            // forced high quality switch below.
            XfdmSettingsSwitchRow(
                title = "YouTube 风格交互",
                checked = doubleTapSideSeek,
                onCheckedChange = onDoubleTapSideSeekChange,
                subtitle = "开启后，双击播放器两侧快进或快退 30 秒",
                iconRes = icons.doubleTapSeekIcon(),
                testTag = "profile-settings-double-tap-side-seek",
                switchTestTag = "profile-settings-double-tap-side-seek-switch"
            )
            XfdmSettingsRowDivider()
            // The checked state comes only from the caller. A tap to turn it on leaves the switch
            // off until the dialog is confirmed and the caller passes back true.
            XfdmSettingsSwitchRow(
                title = "强制高画质",
                checked = forceHighQuality,
                onCheckedChange = { enabled ->
                    if (enabled) {
                        // 强制高画质只有在用户二次确认后才开启。
                        pendingHlsLockConfirm = true
                    } else {
                        // Turning the option off is reported at once, with no dialog.
                        onForceHighQualityChange(false)
                    }
                },
                subtitle = "自适应模式下始终使用最高画质，不再随网速自动降低清晰度",
                iconRes = icons.lockHlsIcon(),
                testTag = "profile-settings-lock-hls-1080p",
                switchTestTag = "profile-settings-lock-hls-1080p-switch"
            )
        }
    }

    // Sits outside the scaffold content and is driven only by the flag. The cancel button and a
    // dismiss request both just clear the flag, so nothing is reported. Confirming clears the flag
    // and then reports true.
    XfdmDialog(
        visible = pendingHlsLockConfirm,
        title = "永远保持高画质在线播放？",
        confirmText = "仍要开启",
        onConfirm = {
            pendingHlsLockConfirm = false
            onForceHighQualityChange(true)
        },
        onDismiss = { pendingHlsLockConfirm = false },
        dismissText = "取消",
        onDismissRequest = { pendingHlsLockConfirm = false },
        iconRes = AppIcons.hlsLockDialogIcon(),
        text = "开启后，自适应画质会永远请求最高画质，不再随网速自动调节。网络较差时可能出现卡顿和缓冲。"
    )
}
