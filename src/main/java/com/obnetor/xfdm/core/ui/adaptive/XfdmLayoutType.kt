/*
 * Names three adaptive layout tiers; declaration order fixes their ordinal values.
 */
package com.obnetor.xfdm.core.ui.adaptive

/**
 * 自适应布局档位。
 */
enum class XfdmLayoutType {
    Compact,
    Medium,
    Expanded
}
