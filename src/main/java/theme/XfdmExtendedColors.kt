package theme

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
data class   XfdmExtendedColors(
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
)
