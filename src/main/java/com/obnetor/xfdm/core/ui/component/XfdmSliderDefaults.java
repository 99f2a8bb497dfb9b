/*
 * Resolves eleven slider colors, each from the caller or, when its defaultsMask bit is set, from
 * the Material 3 color scheme or the app theme's colors read through the Composer. Both active
 * track ends come from the theme's track color list: the start from its first entry and the end
 * from its last. All lookups finish before the values are packed into one SliderColorScheme.
 * Because the lookups need the Composer, colors must be called inside composition.
 */
package com.obnetor.xfdm.core.ui.component;

import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.Color;

import theme.AppTheme;

import kotlin.collections.CollectionsKt;

// 默认配置生成器，提供滑块组件的标准样式配置
public final class XfdmSliderDefaults {
    // 单例访问实例
    public static final XfdmSliderDefaults instance = new XfdmSliderDefaults();

    /**
     * 生成滑块默认颜色方案
     *
     * 使用Material 3主题与应用主题的颜色作为默认值
     * 每个参数都有默认值，支持部分自定义
     *
     * @param inactiveTrackColor 未激活轨道颜色
     * @param activeTrackStartColor 激活轨道起点颜色
     * @param activeTrackEndColor 激活轨道终点颜色
     * @param thumbColor 滑块颜色
     * @param thumbBorderColor 滑块边框颜色
     * @param activeMarkerColor 激活刻度点颜色
     * @param inactiveMarkerColor 未激活刻度点颜色
     * @param selectedLabelColor 选中标签颜色
     * @param unselectedLabelColor 未选中标签颜色
     * @param bubbleColor 气泡背景颜色
     * @param bubbleTextColor 气泡文字颜色
     * @param composer 当前组合器
     * @param changed 重组优化标记
     * @param $changed1 第二组重组优化标记
     * @param defaultsMask 默认参数位掩码，置位的参数使用默认颜色
     * @return SliderColorScheme 完整的颜色配置
     */
    public final SliderColorScheme colors(long inactiveTrackColor, long activeTrackStartColor, long activeTrackEndColor, long thumbColor, long thumbBorderColor, long activeMarkerColor, long inactiveMarkerColor, long selectedLabelColor, long unselectedLabelColor, long bubbleColor, long bubbleTextColor, Composer composer, int changed, int $changed1, int defaultsMask) {
        long resolvedInactiveTrackColor;
        long resolvedActiveTrackStartColor;
        long resolvedActiveTrackEndColor;
        long resolvedThumbColor;
        long resolvedThumbBorderColor;
        long resolvedActiveMarkerColor;
        long resolvedInactiveMarkerColor;
        long resolvedSelectedLabelColor;
        long resolvedUnselectedLabelColor;
        long resolvedBubbleColor;
        // Mask bits follow parameter order, doubling from 1 for the inactive track to 1024 for
        // bubble text. For example, defaultsMask 6 (2+4) pulls both active track ends from the
        // theme and keeps the caller's other nine colors.
        if ((defaultsMask & 1) != 0) {
            ColorScheme colorScheme = MaterialTheme.INSTANCE.getColorScheme(composer, 6);
            resolvedInactiveTrackColor = colorScheme.getSurfaceVariant_0d7_KjU();
        } else {
            resolvedInactiveTrackColor = inactiveTrackColor;
        }
        if ((defaultsMask & 2) != 0) {
            AppTheme appTheme = AppTheme.instance;
            // first throws NoSuchElementException if the theme's track color list is empty. Each
            // element is a boxed Color, unboxed here to its raw long.
            resolvedActiveTrackStartColor = ((Color) CollectionsKt.first(appTheme.getColors(composer, 6).getTrackColors())).unbox_impl();
        } else {
            resolvedActiveTrackStartColor = activeTrackStartColor;
        }
        if ((defaultsMask & 4) != 0) {
            AppTheme appTheme = AppTheme.instance;
            // With a one-entry track list, last returns the same color as first, so both ends of
            // the active track match.
            resolvedActiveTrackEndColor = ((Color) CollectionsKt.last(appTheme.getColors(composer, 6).getTrackColors())).unbox_impl();
        } else {
            resolvedActiveTrackEndColor = activeTrackEndColor;
        }
        if ((defaultsMask & 8) != 0) {
            AppTheme appTheme = AppTheme.instance;
            resolvedThumbColor = appTheme.getColors(composer, 6).getThumbColor();
        } else {
            resolvedThumbColor = thumbColor;
        }
        if ((defaultsMask & 16) != 0) {
            AppTheme appTheme = AppTheme.instance;
            resolvedThumbBorderColor = appTheme.getColors(composer, 6).getBorderColor();
        } else {
            resolvedThumbBorderColor = thumbBorderColor;
        }
        if ((defaultsMask & 32) != 0) {
            AppTheme appTheme = AppTheme.instance;
            resolvedActiveMarkerColor = appTheme.getColors(composer, 6).getActiveMarkerColor();
        } else {
            resolvedActiveMarkerColor = activeMarkerColor;
        }
        // Inactive markers default to the same theme border color as the thumb border (bit 16), so
        // changing that one theme color changes both.
        if ((defaultsMask & 64) != 0) {
            AppTheme appTheme = AppTheme.instance;
            resolvedInactiveMarkerColor = appTheme.getColors(composer, 6).getBorderColor();
        } else {
            resolvedInactiveMarkerColor = inactiveMarkerColor;
        }
        // The selected label defaults to primary, while the unselected label uses the theme's
        // unselected content color.
        if ((defaultsMask & 128) != 0) {
            ColorScheme colorScheme = MaterialTheme.INSTANCE.getColorScheme(composer, 6);
            resolvedSelectedLabelColor = colorScheme.getPrimary_0d7_KjU();
        } else {
            resolvedSelectedLabelColor = selectedLabelColor;
        }
        if ((defaultsMask & 256) != 0) {
            AppTheme appTheme = AppTheme.instance;
            resolvedUnselectedLabelColor = appTheme.getColors(composer, 6).getUnselectedContentColor();
        } else {
            resolvedUnselectedLabelColor = unselectedLabelColor;
        }
        // The bubble background comes from the theme's bubble color; bubble text is resolved next
        // in a single expression.
        if ((defaultsMask & 512) != 0) {
            AppTheme appTheme = AppTheme.instance;
            resolvedBubbleColor = appTheme.getColors(composer, 6).getBubbleColor();
        } else {
            resolvedBubbleColor = bubbleColor;
        }
        // Bubble text defaults to the scheme background color, the last of the eleven values
        // resolved.
        long resolvedBubbleTextColor = (defaultsMask & 1024) != 0 ? MaterialTheme.INSTANCE.getColorScheme(composer, 6).getBackground_0d7_KjU() : bubbleTextColor;
        // Both change-flag ints go only to the trace here; neither is used to skip work in this
        // method.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-360474731, changed, $changed1, "com.obnetor.xfdm.core.ui.component.XfdmSliderDefaults.colors (XfdmValueControls.kt:125)");
        }
        // Arguments follow this method's parameter order. Since all eleven are plain longs,
        // swapping two positions would silently swap those colors.
        SliderColorScheme sliderColorScheme = new SliderColorScheme(resolvedInactiveTrackColor, resolvedActiveTrackStartColor, resolvedActiveTrackEndColor, resolvedThumbColor, resolvedThumbBorderColor, resolvedActiveMarkerColor, resolvedInactiveMarkerColor, resolvedSelectedLabelColor, resolvedUnselectedLabelColor, resolvedBubbleColor, resolvedBubbleTextColor, null);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return sliderColorScheme;
    }
}
