/*
 * Resolves the five colors of a segmented control, taking each from the caller or, when its
 * defaultsMask bit is set, from the Material 3 color scheme or the app theme. Both theme lookups
 * read through the Composer, so colors must be called inside composition. The resolved values are
 * packed into one SegmentedControlColors.
 */
package com.obnetor.xfdm.core.ui.component;

import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import theme.AppTheme;

// 默认配置生成器，提供分段控制器的标准样式配置
public final class XfdmSegmentedControlDefaults {
    // 单例访问实例
    public static final XfdmSegmentedControlDefaults instance = new XfdmSegmentedControlDefaults();

    /**
     * 生成分段控制器默认颜色方案
     *
     * 使用Material 3主题与应用主题的颜色作为默认值
     * 每个参数都有默认值，支持部分自定义
     *
     * @param containerColor 容器背景颜色
     * @param borderColor 边框颜色
     * @param indicatorColor 指示器颜色
     * @param selectedContentColor 选中内容颜色
     * @param unselectedContentColor 未选中内容颜色
     * @param composer 当前组合器
     * @param changed 重组优化标记
     * @param defaultsMask 默认参数位掩码，置位的参数使用默认颜色
     * @return SegmentedControlColors 完整的颜色配置
     */
    public final SegmentedControlColors colors(long containerColor, long borderColor, long indicatorColor, long selectedContentColor, long unselectedContentColor, Composer composer, int changed, int defaultsMask) {
        long resolvedContainerColor;
        long resolvedBorderColor;
        long resolvedIndicatorColor;
        long resolvedSelectedContentColor;
        long resolvedUnselectedContentColor;
        // Mask bits follow parameter order: 1 container, 2 border, 4 indicator, 8 selected
        // content, 16 unselected content. For example, defaultsMask 5 (1+4) takes the container
        // and indicator colors from the theme and keeps the caller's other three.
        if ((defaultsMask & 1) != 0) {
            ColorScheme colorScheme = MaterialTheme.INSTANCE.getColorScheme(composer, 6);
            resolvedContainerColor = colorScheme.getSurfaceVariant_0d7_KjU();
        } else {
            resolvedContainerColor = containerColor;
        }
        // Border and unselected content fall back to AppTheme's own colors rather than the
        // Material scheme.
        if ((defaultsMask & 2) != 0) {
            AppTheme appTheme = AppTheme.instance;
            resolvedBorderColor = appTheme.getColors(composer, 6).getBorderColor();
        } else {
            resolvedBorderColor = borderColor;
        }
        if ((defaultsMask & 4) != 0) {
            ColorScheme colorScheme = MaterialTheme.INSTANCE.getColorScheme(composer, 6);
            resolvedIndicatorColor = colorScheme.getPrimary_0d7_KjU();
        } else {
            resolvedIndicatorColor = indicatorColor;
        }
        // The default indicator is primary and the default selected content is onPrimary, the
        // Material 3 role for content drawn on primary.
        if ((defaultsMask & 8) != 0) {
            ColorScheme colorScheme = MaterialTheme.INSTANCE.getColorScheme(composer, 6);
            resolvedSelectedContentColor = colorScheme.getOnPrimary_0d7_KjU();
        } else {
            resolvedSelectedContentColor = selectedContentColor;
        }
        if ((defaultsMask & 16) != 0) {
            AppTheme appTheme = AppTheme.instance;
            resolvedUnselectedContentColor = appTheme.getColors(composer, 6).getUnselectedContentColor();
        } else {
            resolvedUnselectedContentColor = unselectedContentColor;
        }
        // Tracing brackets only the construction, after every theme read. Each start is matched by
        // an end under the same check.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1383109916, changed, -1, "com.obnetor.xfdm.core.ui.component.XfdmSegmentedControlDefaults.colors (XfdmSelectionControls.kt:87)");
        }
        // Colors are passed as raw longs in the order container, border, indicator, selected,
        // unselected. Because all of them share one type, a swapped argument would not be caught.
        SegmentedControlColors segmentedControlColors = new SegmentedControlColors(resolvedContainerColor, resolvedBorderColor, resolvedIndicatorColor, resolvedSelectedContentColor, resolvedUnselectedContentColor, null);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return segmentedControlColors;
    }
}
