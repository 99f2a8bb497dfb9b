/*
 * Picks the bottom bar for Compact layouts and the rail for Medium and Expanded ones. The
 * exhaustive when forces a choice for any new layout type.
 */
package com.obnetor.xfdm.core.ui.navigation

import com.obnetor.xfdm.core.ui.adaptive.XfdmLayoutType

fun navigationType(layoutType: XfdmLayoutType): XfdmNavigationType =
    when (layoutType) {
        XfdmLayoutType.Compact -> XfdmNavigationType.BottomBar
        XfdmLayoutType.Medium,
        XfdmLayoutType.Expanded,
        -> XfdmNavigationType.NavigationRail
    }
