package adaptive

import com.obnetor.xfdm.core.ui.adaptive.XfdmLayoutType

data class AdaptiveInfo(
    val layoutType: XfdmLayoutType,
    val widthDp: Int,
    val heightDp: Int = 640,
    val tabletDevice: Boolean = false,
) {
    val compact = layoutType == XfdmLayoutType.Compact
    val expanded = layoutType == XfdmLayoutType.Expanded
    /**
     * Square sizes count as portrait; 640x640 gives landscape false.
     */
    val landscape = widthDp > heightDp

    override fun toString(): String =
        "XfdmAdaptiveInfo(layoutType=$layoutType, widthDp=$widthDp, heightDp=$heightDp, isTabletDevice=$tabletDevice)"
}
