/*
 * Holds the app's spacing and size values as one object, reached through many names. Each val is
 * its own literal, so the groups only mark equal values. Changing one step means editing every
 * name in it, and names that are sizes rather than gaps, such as cornerRadius, levelBarHeight and
 * tooltipMaxWidth, sit in the same groups. A function either returns a val and follows it, or
 * carries its own literal. Self-references, a nested object for episode rows and typealiases add
 * further routes to the same values.
 */
package theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing and size tokens. Screens name the same few steps of a 4 dp grid in many ways; each name
 * below is one of those steps (grouped by value), or a fixed size.
 */
object SpacingTokens {
    // 0.dp
    val space0 = 0.dp
    // 2.dp
    val extraTight = 2.dp; val micro = 2.dp; val spaceXxs = 2.dp; val tinyGap = 2.dp; val xxs = 2.dp
    // 4.dp
    val captionGap = 4.dp; val extraSmall = 4.dp; val gapXs = 4.dp; val gridUnit = 4.dp; val hintSpacing = 4.dp
    /**
     * All of these are 4 dp, one grid unit; any one can be changed alone without moving the
     * others.
     */
    val iconGap = 4.dp; val inlineGap = 4.dp; val labelGap = 4.dp; val pillGap = 4.dp; val space1 = 4.dp
    val spaceXs = 4.dp; val spacingXS = 4.dp; val spacingXSmall = 4.dp; val spacingXs = 4.dp; val tagVertical = 4.dp
    val textGap = 4.dp; val textSpacing = 4.dp; val tight = 4.dp; val tightGap = 4.dp; val tiny = 4.dp
    val tinySpacing = 4.dp; val titleGap = 4.dp; val xSmall = 4.dp; val xs = 4.dp; val xsmall = 4.dp
    val xxSmall = 4.dp
    // 6.dp
    val chipGap = 6.dp; val compact = 6.dp; val compactSpacing = 6.dp; val levelBarWidth = 6.dp
    // 8.dp
    val avatarPadding = 8.dp; val badgePadding = 8.dp; val bannerGap = 8.dp
    /**
     * These are 8 dp, two grid units. Similar names spread across groups: gap and gapSmall are 8
     * dp, gapMedium is 12 dp and gapLarge is 16 dp.
     */
    val cellSpacing = 8.dp; val dragThreshold = 8.dp; val errorGap = 8.dp; val fieldGap = 8.dp; val footerGap = 8.dp
    val gap = 8.dp; val gapSmall = 8.dp; val gridGap = 8.dp; val headerGap = 8.dp; val headlineGap = 8.dp
    val horizontalSmall = 8.dp; val iconPadding = 8.dp; val itemGap = 8.dp; val labelPadding = 8.dp
    val pillInset = 8.dp; val rowSpacing = 8.dp; val s = 8.dp; val segmentGap = 8.dp; val sm = 8.dp
    val small = 8.dp; val smallGap = 8.dp; val smallSpace = 8.dp; val smallSpacing = 8.dp; val space2 = 8.dp
    val spaceSm = 8.dp; val spacingS = 8.dp; val spacingSm = 8.dp; val spacingSmall = 8.dp; val stack = 8.dp
    val tagHorizontal = 8.dp; val tooltipGap = 8.dp; val tooltipPaddingV = 8.dp; val verticalSmall = 8.dp
    // 12.dp
    val blockGap = 12.dp; val bodyGap = 12.dp; val cardGap = 12.dp; val cardInner = 12.dp
    /**
     * cornerRadius is 12 dp, like AppShapes.medium, but the two values are separate literals.
     */
    val cellPaddingHorizontal = 12.dp; val chipHorizontal = 12.dp; val contentInset = 12.dp
    val cornerRadius = 12.dp; val fieldPadding = 12.dp; val fieldSpacing = 12.dp; val gapMedium = 12.dp
    val groupGap = 12.dp; val hudItemSpacing = 12.dp; val hudVerticalPadding = 12.dp; val indent = 12.dp
    val indentStep = 12.dp; val innerEnd = 12.dp; val innerStart = 12.dp; val itemPadding = 12.dp
    val itemSpacing = 12.dp; val m = 12.dp; val md = 12.dp; val medium = 12.dp; val mediumGap = 12.dp
    val mediumSpace = 12.dp; val mediumSpacing = 12.dp; val pad = 12.dp; val sectionVertical = 12.dp
    val space3 = 12.dp; val spaceMd = 12.dp; val spacingM = 12.dp; val spacingMd = 12.dp; val spacingSM = 12.dp
    val tooltipPaddingH = 12.dp; val vertical = 12.dp; val verticalInset = 12.dp; val verticalPadding = 12.dp
    // 16.dp
    val barInset = 16.dp; val barTop = 16.dp; val barTopInset = 16.dp; val base = 16.dp
    /**
     * The 16 dp group holds the page and card edges; large, l and lg here are also what Large and
     * the large() function return.
     */
    val blockPadding = 16.dp; val cardHorizontal = 16.dp; val cardPadding = 16.dp; val contentPadding = 16.dp
    val edge = 16.dp; val edgePadding = 16.dp; val edgeSpacing = 16.dp; val emptyStatePadding = 16.dp
    val gapLarge = 16.dp; val gutter = 16.dp; val horizontal = 16.dp; val horizontalInset = 16.dp
    val horizontalPadding = 16.dp; val hudHorizontalPadding = 16.dp; val inset = 16.dp; val l = 16.dp
    val large = 16.dp; val largeGap = 16.dp; val largeSpacing = 16.dp; val lg = 16.dp; val overlayInset = 16.dp
    val page = 16.dp; val pageHorizontal = 16.dp; val pagePadding = 16.dp; val panelPadding = 16.dp
    val pillEdge = 16.dp; val screenEdge = 16.dp; val screenHorizontal = 16.dp; val screenPadding = 16.dp
    val sectionInset = 16.dp; val sectionPadding = 16.dp; val space4 = 16.dp; val spaceLg = 16.dp
    val spacingL = 16.dp; val spacingLg = 16.dp; val topPadding = 16.dp
    // 20.dp
    val badgeSize = 20.dp; val mediumLarge = 20.dp; val space5 = 20.dp
    // 24.dp
    val barBottom = 24.dp; val bodyTop = 24.dp; val bottom = 24.dp; val bottomPadding = 24.dp
    /**
     * This group holds 24 dp section and screen vertical spacing; extraLarge is 24 dp here, while
     * the capitalised ExtraLarge below is 32 dp.
     */
    val bottomSpacing = 24.dp; val edgeGestureMinSize = 24.dp; val episodeSectionSpacing = 24.dp
    val extraLarge = 24.dp; val extraSpacing = 24.dp; val footerTop = 24.dp; val gapXl = 24.dp
    val horizontalLarge = 24.dp; val loadingTop = 24.dp; val navigationSectionTop = 24.dp
    val playbackSectionTop = 24.dp; val screenPaddingVertical = 24.dp; val sectionBottom = 24.dp
    val sectionGap = 24.dp; val sectionSpacing = 24.dp; val sectionTop = 24.dp; val space6 = 24.dp
    val spaceXl = 24.dp; val spacingXL = 24.dp; val spacingXl = 24.dp; val titleTopPadding = 24.dp; val top = 24.dp
    /**
     * xl, xLarge and spaceXl are 24 dp, while xxl in the next group is 32 dp.
     */
    val verticalLarge = 24.dp; val xLarge = 24.dp; val xl = 24.dp
    // 32.dp
    val gapXxLarge = 32.dp; val huge = 32.dp; val space7 = 32.dp; val xxl = 32.dp
    // 48.dp
    val controlHeight = 48.dp; val touchTarget = 48.dp
    // 96.dp
    val listBottom = 96.dp
    // 120.dp
    val levelBarHeight = 120.dp
    // 240.dp
    val tooltipMaxWidth = 240.dp

    // The same values, read as functions.
    fun actionHorizontalPadding() = 16.dp; fun bannerPadding() = 12.dp; fun barInset() = barInset
    fun barTopInset() = barTopInset; fun blockGap() = blockGap; fun bottomInset() = 16.dp
    fun bottomPadding() = bottomPadding; fun bottomSpacing() = bottomSpacing; fun cardPadding() = cardPadding
    fun chipGap() = chipGap; fun columnSpacing() = 8.dp; fun compactGap() = 6.dp
    fun compactSpacing() = compactSpacing; fun contentPadding() = contentPadding; fun coverPadding() = 12.dp
    fun edgePadding() = edgePadding; fun emptyHintTop() = 24.dp; fun emptyStateTop() = 32.dp
    fun extraLarge() = extraLarge; fun extraSmall() = extraSmall; fun gap() = gap
    fun gapLarge() = gapLarge; fun gapMedium() = gapMedium; fun gapSmall() = gapSmall; fun gapTiny() = 2.dp
    /**
     * headerHeight() = 56.dp and maxPageWidth() = 600.dp match no val, and maxPageWidth differs
     * from AppShapes.maxContentWidth (720 dp).
     */
    fun groupPadding() = 12.dp; fun gutter() = gutter; fun headerHeight() = 56.dp; fun headerSpacing() = 24.dp
    fun horizontal() = horizontal; fun horizontalInset() = horizontalInset
    fun horizontalPadding() = horizontalPadding; fun iconPadding() = iconPadding; fun innerGap() = 8.dp
    fun innerSpacing() = 8.dp; fun inset() = inset; fun itemGap() = itemGap; fun itemSpacing() = itemSpacing
    fun labelSpacing() = 4.dp; fun large() = large; fun legendGap() = 6.dp; fun maxPageWidth() = 600.dp
    fun md() = md; fun medium() = medium; fun paddingAll() = 16.dp
    fun paddingMedium() = 12.dp; fun paddingSmall() = 8.dp; fun paddingTop() = 16.dp; fun pageBottom() = 32.dp
    fun pageHorizontal() = pageHorizontal; fun pagePadding() = pagePadding; fun panelInset() = 12.dp
    fun pillHorizontalPadding() = 12.dp; fun pillSpacing() = 6.dp; fun rowGap() = 8.dp
    fun rowSpacing() = rowSpacing; fun screenHorizontal() = screenHorizontal; fun screenVertical() = 24.dp
    fun sectionBottomPadding() = 20.dp; fun sectionGap() = sectionGap; fun sectionPadding() = sectionPadding
    fun sectionSpacing() = sectionSpacing; fun sm() = sm; fun small() = small; fun spacer() = 8.dp
    fun subtitleStartPadding() = 12.dp; fun tabSpacing() = 8.dp; fun textGap() = textGap; fun tight() = tight
    /**
     * Similar names can differ: titleSpacing() is 8 dp but titleGap is 4 dp, and headerSpacing()
     * is 24 dp but headerGap is 8 dp.
     */
    fun tightSpacing() = 4.dp; fun tiny() = tiny; fun titleSpacing() = 8.dp; fun toastPaddingHorizontal() = 16.dp
    fun toastPaddingVertical() = 12.dp; fun top() = top; fun topOffset() = 24.dp; fun topPadding() = topPadding
    fun topSpacing() = 24.dp; fun transportGap() = 8.dp; fun vertical() = vertical; fun verticalGutter() = 12.dp
    fun verticalInset() = verticalInset; fun verticalPadding() = verticalPadding; fun verticalSpacing() = 8.dp
    fun xs() = xs

    // Capitalised names; their JVM getters are renamed so they do not clash with the lower-case ones.
    @get:JvmName("getSmallStep") val Small = small
    @get:JvmName("getMediumStep") val Medium = medium
    @get:JvmName("getLargeStep") val Large = large
    /**
     * ExtraLarge is 32 dp, not the 24 dp of extraLarge.
     */
    @get:JvmName("getExtraLargeStep") val ExtraLarge = 32.dp

    /** The same tokens under the names some screens reach them by. */
    val Default: SpacingTokens get() = this
    val current: SpacingTokens get() = this
    /**
     * This is also the name of a typealias below, so both SpacingTokens.NotificationPlaceholders
     * and NotificationPlaceholders reach this object.
     */
    val NotificationPlaceholders: SpacingTokens get() = this

    /** Episode rows: the first row sits further from the header than later rows from each other. */
    object Companion {
        /**
         * A nested object named Companion, not a companion object, so callers write
         * SpacingTokens.Companion.firstRow(). The 16 and 8 dp are literals, not the large and
         * small vals.
         */
        fun firstRow(): Dp = 16.dp
        fun otherRows(): Dp = 8.dp
    }
}

/** Other names the screens give the same spacing tokens. */
typealias XfdmSpacing = SpacingTokens
/**
 * Every alias up to ChromeState is the same object, so members reached through any of them give
 * the same values.
 */
typealias AppSpacing = SpacingTokens
typealias NotificationPlaceholders = SpacingTokens
typealias LayoutTokens = SpacingTokens
typealias ChromeState = SpacingTokens
/**
 * Unlike the aliases above, XfdmDimens names a class in the core UI component package, not
 * SpacingTokens.
 */
typealias XfdmDimens = com.obnetor.xfdm.core.ui.component.XfdmDimens
