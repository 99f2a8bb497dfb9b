/*
 * Names the two ways navigation can be shown: a bottom bar or a rail.
 */
package com.obnetor.xfdm.core.ui.navigation

enum class XfdmNavigationType {
    BottomBar,
    NavigationRail,
}
