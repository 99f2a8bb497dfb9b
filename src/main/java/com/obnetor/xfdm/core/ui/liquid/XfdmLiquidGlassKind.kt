/*
 * Lists the liquid-glass variants Bar, Thumb and ThumbRest, with no behavior attached.
 */
package com.obnetor.xfdm.core.ui.liquid

internal enum class XfdmLiquidGlassKind {
    Bar,
    Thumb,
    ThumbRest,
}
