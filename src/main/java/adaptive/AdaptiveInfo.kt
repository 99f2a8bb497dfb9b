/*
 * Describes the current window for adaptive layouts. rememberAdaptiveInfo reads the screen size
 * from the configuration, decides whether the device counts as a tablet, and picks a layout type
 * through layoutTypeFor. AdaptiveInfo then derives compact, two-pane and landscape flags from
 * those values.
 */
package adaptive

import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import com.obnetor.xfdm.core.ui.adaptive.XfdmLayoutType

data class AdaptiveInfo(
    val layoutType: XfdmLayoutType,
    val widthDp: Int,
    val heightDp: Int = 640,
    val isTabletDevice: Boolean = false,
) {
    val compact = layoutType == XfdmLayoutType.Compact
    val supportsTwoPane = layoutType == XfdmLayoutType.Expanded
    /**
     * A square screen, where widthDp equals heightDp, counts as portrait.
     */
    val isLandscape = widthDp > heightDp

    override fun toString(): String =
        "XfdmAdaptiveInfo(layoutType=$layoutType, widthDp=$widthDp, heightDp=$heightDp, isTabletDevice=$isTabletDevice)"
}

/**
 * Non-tablets are always Compact, whatever the width. For a tablet, 900 dp gives Expanded, 700 dp
 * gives Medium and 599 dp gives Compact.
 */
fun layoutTypeFor(screenWidth: Int, isTablet: Boolean): XfdmLayoutType = when {
    !isTablet -> XfdmLayoutType.Compact
    screenWidth >= 840 -> XfdmLayoutType.Expanded
    screenWidth >= 600 -> XfdmLayoutType.Medium
    else -> XfdmLayoutType.Compact
}

@Composable
fun rememberAdaptiveInfo(): AdaptiveInfo {
    val windowInfo = currentWindowAdaptiveInfo()
    val configuration = LocalConfiguration.current
    val widthDp = configuration.screenWidthDp
    val heightDp = configuration.screenHeightDp
    // The device counts as a tablet if either the smallest width or the shorter current side
    // reaches 600 dp.
    val isTablet = configuration.smallestScreenWidthDp >= 600 || minOf(widthDp, heightDp) >= 600
    // The value is rebuilt only when the window info, size or tablet flag changes.
    return remember(windowInfo, widthDp, heightDp, isTablet) {
        AdaptiveInfo(layoutTypeFor(widthDp, isTablet), widthDp, heightDp, isTablet)
    }
}
