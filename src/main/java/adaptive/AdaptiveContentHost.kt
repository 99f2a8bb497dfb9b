/*
 * Supplies an AdaptiveInfo to Compose content through a composition local. adaptiveContent
 * provides a computed value by default, and readers with no provider above them get a fixed
 * compact, phone-sized value.
 */
package adaptive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.obnetor.xfdm.core.ui.adaptive.XfdmLayoutType

/**
 * This is a static local, so changing the provided value recomposes the whole provided subtree,
 * not only the readers.
 */
val LocalAdaptiveInfo: ProvidableCompositionLocal<AdaptiveInfo> =
    staticCompositionLocalOf { AdaptiveContentHost.defaultAdaptiveInfo() }

object AdaptiveContentHost {

    /**
     * This is the fallback for missing providers: compact, 360x640 dp, not a tablet.
     */
    fun defaultAdaptiveInfo(): AdaptiveInfo {
        val layoutType = XfdmLayoutType.Compact
        return AdaptiveInfo(
            layoutType = layoutType,
            widthDp = 360,
            heightDp = 640,
            isTabletDevice = false
        )
    }

    @Composable
    fun adaptiveContent(
        adaptiveInfo: AdaptiveInfo = rememberAdaptiveInfo(),
        content: @Composable () -> Unit
    ) {
        CompositionLocalProvider(
            LocalAdaptiveInfo provides adaptiveInfo
        ) {
            content()
        }
    }
}
