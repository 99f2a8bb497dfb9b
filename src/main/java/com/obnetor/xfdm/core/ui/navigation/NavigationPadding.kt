/*
 * Computes navigation padding in dp from raw float inputs and spacing tokens. Start and end each
 * add the horizontal inset to their base. Bottom either adds a fixed offset or enforces a floor,
 * and paddingValues bundles all three with a zero top.
 */
package com.obnetor.xfdm.core.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import theme.SpacingTokens

object NavigationPadding {
    private val minPadding: Float = SpacingTokens.bottomInset().value
    private val extraOffset: Float = SpacingTokens.bottomInset().value

    fun startPadding(baseHorizontalPadding: Float): Dp =
        (SpacingTokens.horizontalInset().value + baseHorizontalPadding).dp

    fun endPadding(baseHorizontalPadding: Float): Dp =
        (SpacingTokens.horizontalInset().value + baseHorizontalPadding).dp

    /**
     * As an example, with a bottom inset of 16, a base of 8 gives 24 when useSystemBarPadding is
     * true and 16 when it is false.
     */
    fun bottomPadding(baseBottomPadding: Float, useSystemBarPadding: Boolean): Dp {
        return when {
            useSystemBarPadding -> (baseBottomPadding + extraOffset).dp
            else -> maxOf(baseBottomPadding, minPadding).dp
        }
    }

    fun paddingValues(
        baseStartPadding: Float,
        baseEndPadding: Float,
        baseBottomPadding: Float,
        useSystemBarPadding: Boolean,
    ): PaddingValues =
        PaddingValues(
            start = startPadding(baseStartPadding),
            end = endPadding(baseEndPadding),
            top = 0.dp,
            bottom = bottomPadding(baseBottomPadding, useSystemBarPadding),
        )
}
