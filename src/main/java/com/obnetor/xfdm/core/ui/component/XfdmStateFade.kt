package com.obnetor.xfdm.core.ui.component

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Cross-fades between the states of a page (loading, content, empty, error). Only a change of
 * [contentKey] starts a fade; a new value under the same key is drawn in place.
 */
@Composable
fun <T> XfdmStateFade(
    targetState: T,
    modifier: Modifier = Modifier,
    contentKey: (T) -> Any? = { it },
    content: @Composable (T) -> Unit,
) {
    AnimatedContent(
        targetState = targetState,
        modifier = modifier,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        contentKey = contentKey,
        label = "XfdmStateFade",
    ) { state -> content(state) }
}
