/*
 * Supplies the app's semantic color palette: base fields cover roles that Material3's ColorScheme
 * lacks, and scheme carries the standard Material3 colors in the same object. Every other property
 * and function is a getter that reads a base field, the scheme or a constant on each call, so an
 * instance built with copy() retints all of its aliases at once. isDark defaults to false and
 * scheme to lightColorScheme(), so a dark palette needs both set together.
 */
package theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * ---------------------------------------------------------------------------------------
 * Xfdm Design System — 扩展色板（语义色）
 * ---------------------------------------------------------------------------------------
 *
 * 这些颜色 Material3 ColorScheme 没有精确对应位，作为补充的语义色使用。
 *
 * 取 Material3 标准色：
 *   val cs = MaterialTheme.colorScheme
 */
data class   ExtendedColors(
    // ─── 文字语义 ────────────────────────────────────────────
    val textPrimary: Color,        // 主文字
    val textSub:     Color,        // 副文字
    val text2:       Color,        // 次要文字
    val text3:       Color,        // 提示文字
    val text4:       Color,        // 极弱
    val textPlaceholder: Color,    // 占位/时间戳
    val textOnBrand: Color,        // 品牌色上的文字

    // ─── 描边 / 边框 ─────────────────────────────────────────
    val stroke:      Color,        // 卡片边框（极淡）
    val strokeSub:   Color,        // 次要分割线
    val strokeBrand: Color,        // 品牌描边

    // ─── 品牌 ────────────────────────────────────────────────
    val brandSubtle:    Color,     // 品牌淡底
    val brandSubtle4:   Color,     // 品牌极淡
    val brand300:       Color,     // 浅品牌
    val brand400:       Color,     // 中品牌
    /**
     * 品牌渐变色列表。
     */
    val brandGradient:  List<Color>,

    // ─── 数据来源语义 ────────────────────────────────────────
    val danmaku:     Color,        // 弹幕指示
    val score:       Color,        // 评分
    val official1:   Color,        // 官方标识渐变起点
    val official2:   Color,        // 官方标识渐变终点
    val vip1:        Color,        // VIP 渐变起点
    val vip2:        Color,        // VIP 渐变终点
    val danger:      Color,        // 错误色
    val success:     Color,        // 成功色

    // ─── 存储气泡渐变 ────────────────────────────────────────
    val storageVideoGradient: List<Color>, // 视频气泡渐变
    val storageImageGradient:  List<Color>, // 图片/通用气泡渐变
    val storageNeutral:        Color,       // 通用气泡纯色

    // ─── 视频媒体专用 ────────────────────────────────────────
    /** 媒体上的文字 */
    val onMedia: Color,
    /** 媒体信息条底色 */
    val mediaScrim: Color,
    /** 媒体上的浮层气泡 */
    val mediaElevated: Color,

    // ─── Avatar 渐变 ─────────────────────────────────────────
    val avatarGradient: List<Color>,

    // ─── VIP 卡 ──────────────────────────────────────────────
    val vipCardGradient: List<Color>,
    val vipGateGradient: List<Color>,

    // ─── 打赏 / 主页头 ───────────────────────────────────────
    val rewardGradient:  List<Color>,   // 打赏渐变
    val heroGradient:    List<Color>,   // 主页渐变头背景

    // ─── 详情页 Hero 底部压暗 ────────────────────────────────
    val seriesHeroVignette: List<Color>,

    // ─── 明暗与 Material3 色板（同一套取值）───────────────────
    val isDark: Boolean = false,
    val scheme: ColorScheme = lightColorScheme(),
) {
    // Material3 slots, read through the same object.
    val primary: Color get() = scheme.primary
    // Each slot is read from scheme at call time rather than stored, so two instances that differ
    // only in scheme give different values here while sharing every semantic field.
    val onPrimary: Color get() = scheme.onPrimary
    val primaryContainer: Color get() = scheme.primaryContainer
    val secondary: Color get() = scheme.secondary
    val background: Color get() = scheme.background
    val surface: Color get() = scheme.surface
    val surfaceContainer: Color get() = scheme.surfaceContainer
    val onSurface: Color get() = scheme.onSurface
    val onSurfaceVariant: Color get() = scheme.onSurfaceVariant
    val outline: Color get() = scheme.outline
    val outlineVariant: Color get() = scheme.outlineVariant
    val error: Color get() = scheme.error
    val scrim: Color get() = scheme.scrim

    // Other names the screens use for the slots above.
    val text: Color get() = textPrimary
    // These aliases hold nothing of their own; every name in this run resolves to textPrimary, so
    // changing that one field retints all nine.
    val text1: Color get() = textPrimary
    val textStrong: Color get() = textPrimary
    val textEmphasis: Color get() = textPrimary
    val primaryText: Color get() = textPrimary
    val title: Color get() = textPrimary
    val content: Color get() = textPrimary
    val ink: Color get() = textPrimary
    val userName: Color get() = textPrimary
    val textSecondary: Color get() = textSub
    val secondaryText: Color get() = textSub
    val textBody: Color get() = textSub
    val subtitle: Color get() = textSub
    val subtleContent: Color get() = text2
    val iconTint: Color get() = text2
    val iconDefault: Color get() = text2
    val tagText: Color get() = text2
    val ink2: Color get() = text2
    // Eight names collapse onto text3, including neutral and unselectedContent, so hint text and
    // unselected content always share one tone.
    val textTertiary: Color get() = text3
    val textMuted: Color get() = text3
    val mutedText: Color get() = text3
    val muted: Color get() = text3
    val textHint: Color get() = text3
    val textThin: Color get() = text3
    val neutral: Color get() = text3
    val unselectedContent: Color get() = text3
    val placeholder: Color get() = textPlaceholder
    // disabled is the only alias of text4, the weakest text tone.
    val disabled: Color get() = text4
    // Brand-tinted content such as accent, highlight, focusRing, selectedText and tabItemColor
    // resolves to brand400, while the on-brand names further down resolve to textOnBrand.
    val textBrand: Color get() = brand400
    val accent: Color get() = brand400
    val accent1: Color get() = brand400
    val highlight: Color get() = brand400
    val focusRing: Color get() = brand400
    // mark sits among the brand400 aliases but returns textOnBrand, the color for content on a
    // brand fill.
    val mark: Color get() = textOnBrand
    val selectedText: Color get() = brand400
    val tabItemColor: Color get() = brand400
    val onAccent: Color get() = textOnBrand
    val onBrand: Color get() = textOnBrand
    val textInverse: Color get() = textOnBrand
    val officialBadgeText: Color get() = textOnBrand
    // Containers split between two tints: accentContainer, accentSoft, selectedContainer and
    // noticeContainer use brandSubtle, while accentSubtle, noticeBackground and chip use
    // brandSubtle4.
    val accentContainer: Color get() = brandSubtle
    val accentSoft: Color get() = brandSubtle
    val accentSubtle: Color get() = brandSubtle4
    val selectedContainer: Color get() = brandSubtle
    val noticeBackground: Color get() = brandSubtle4
    val noticeContainer: Color get() = brandSubtle
    val chip: Color get() = brandSubtle4
    val accentBorder: Color get() = strokeBrand
    val borderAccent: Color get() = strokeBrand
    val accentLine: Color get() = strokeBrand
    // List aliases return the same list object as brandGradient, not a separate copy.
    val accentGradient: List<Color> get() = brandGradient
    val gradient: List<Color> get() = brandGradient
    // border, track and panelBorder use stroke, while the divider-style names use strokeSub.
    val border: Color get() = stroke
    val borderSoft: Color get() = strokeSub
    val borderMuted: Color get() = strokeSub
    val strokeSubtle: Color get() = strokeSub
    val divider: Color get() = strokeSub
    val hairline: Color get() = strokeSub
    val line1: Color get() = strokeSub
    val lineColor: Color get() = strokeSub
    val track: Color get() = stroke
    val panelBorder: Color get() = stroke
    // The strong outlines skip the stroke fields and read scheme.outline, so they follow the
    // Material3 scheme.
    val strokeStrong: Color get() = scheme.outline
    val outlineStrong: Color get() = scheme.outline
    val official: Color get() = official1
    val officialGradientStart: Color get() = official1
    val officialGradientEnd: Color get() = official2
    val rating: Color get() = score
    // ratingDeep and warning are the only getters that branch on isDark, picking fixed literals
    // instead of reading scheme; with isDark false, ratingDeep yields Color(0xFFC77C00). They
    // match the rest of the palette only if isDark agrees with the scheme passed in.
    val ratingDeep: Color get() = if (isDark) Color(0xFFE09A12) else Color(0xFFC77C00)
    val warning: Color get() = if (isDark) Color(0xFFFFB547) else Color(0xFFD97706)
    // warn inherits warning's isDark switch.
    val warn: Color get() = warning
    val positive: Color get() = success
    val onScrim: Color get() = onMedia
    val overlayContent: Color get() = onMedia
    val chromeContent: Color get() = onMedia
    val onMediaSurface: Color get() = onMedia
    val mediaSurface: Color get() = mediaElevated
    // playerBackground stays Color.Black whatever isDark or scheme hold.
    val playerBackground: Color get() = Color.Black
    // The bg ladder maps by number onto scheme surface levels: bgSubtle is lowest, then bg2 low,
    // bg3 container and bg4 high.
    val background1: Color get() = scheme.background
    val bgSubtle: Color get() = scheme.surfaceContainerLowest
    val bg2: Color get() = scheme.surfaceContainerLow
    val bg3: Color get() = scheme.surfaceContainer
    val bg4: Color get() = scheme.surfaceContainerHigh
    val bgRaised: Color get() = scheme.surface
    val cardSurface: Color get() = scheme.surface
    val surfaceRaised: Color get() = scheme.surfaceContainerHigh
    val surfaceMuted: Color get() = scheme.surfaceVariant
    val panel: Color get() = scheme.surfaceContainer
    // fill shares brandGradient, and storageTextGradient reuses the video bubble gradient.
    val fill: List<Color> get() = brandGradient
    val storageTextGradient: List<Color> get() = storageVideoGradient

    // Slider and segmented-control parts.
    val borderColor: Color get() = stroke
    // The slider's thumb is scheme.surface while its track uses the brand gradient and its active
    // marker textOnBrand.
    val unselectedContentColor: Color get() = text2
    val trackColors: List<Color> get() = brandGradient
    val thumbColor: Color get() = scheme.surface
    val activeMarkerColor: Color get() = textOnBrand
    val bubbleColor: Color get() = textPrimary

    // Function forms share names with properties, which Kotlin allows; textPrimary() returns the
    // field and textSecondary() the alias, which is textSub.
    fun textPrimary(): Color = textPrimary
    fun textSecondary(): Color = textSecondary
    // iconSecondary, hintText and inactiveContent return text3, whereas neutralContent returns
    // text2.
    fun iconSecondary(): Color = text3
    fun hintText(): Color = text3
    fun inactiveContent(): Color = text3
    fun neutralContent(): Color = text2
    // border() gives stroke through the border alias, and outline() gives scheme.outline.
    fun border(): Color = border
    fun outline(): Color = outline
    // overlay() returns mediaScrim, and shadowBase() is fixed black.
    fun overlay(): Color = mediaScrim
    fun selectedBackground(): Color = brandSubtle
    fun shadowBase(): Color = Color.Black

    // BrandHighlight is kept as a Long because a Compose Color cannot be a const val; wrap it in
    // Color(BrandHighlight) where a Color is needed.
    companion object {
        /** 会员卡上的金色高亮（ARGB）。 */
        const val BrandHighlight: Long = 0xFFE9C883
    }
}
