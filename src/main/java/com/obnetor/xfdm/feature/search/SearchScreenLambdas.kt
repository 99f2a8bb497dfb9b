/*
 * Keeps fixed composable lambdas as vals of a singleton object, so each lambda is built once and
 * the same reference is passed on every recomposition. Each lambda takes the receiver scope of the
 * slot it fills (a Box, a lazy list item or a Row). None takes arguments, so what it draws depends
 * only on the theme, resources and spacing tokens.
 */
package com.obnetor.xfdm.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.XfdmSectionHeader
import icons.AppIcons
import theme.SpacingTokens

/**
 * Composition lambdas extracted from SearchScreen.
 */
internal object SearchScreenLambdas {

    /**
     * Draws no image, only a box filling its parent in surfaceVariant colour as a flat cover
     * placeholder.
     */
    val coverImageLambda: @Composable BoxScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surfaceVariant),
        )
    }

    /**
     * A 20dp icon tinted onSurface, with a Chinese content description for accessibility.
     */
    val backIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(AppIcons.back),
            contentDescription = "返回",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * A section header with a fixed Chinese title, used as a lazy list item.
     */
    val suggestionTitleLambda: @Composable LazyItemScope.() -> Unit = {
        XfdmSectionHeader(title = "搜索联想")
    }

    /**
     * Despite its name, this draws a centred loading animation, not empty space.
     */
    val suggestionSpacerLambda: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = SpacingTokens.small),
            contentAlignment = Alignment.Center,
        ) {
            // At 34dp with small padding, it is lighter than the 44dp, large-padding indicator
            // below.
            XfdmLoadingAnimation(size = 34.dp)
        }
    }

    /**
     * The full-size list loading row: it is full width and centred, with large vertical padding.
     */
    val loadingIndicatorLambda: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = SpacingTokens.large),
            contentAlignment = Alignment.Center,
        ) {
            XfdmLoadingAnimation(size = 44.dp)
        }
    }

    /**
     * Hands the whole list item to SearchScreenPreview.
     */
    val searchContentLambda: @Composable LazyItemScope.() -> Unit = {
        SearchScreenPreview()
    }

    /**
     * Only a text label; the RowScope receiver lets it fill a Material button's content slot.
     */
    val retryButtonLambda: @Composable RowScope.() -> Unit = {
        Text("重试")
    }
}
