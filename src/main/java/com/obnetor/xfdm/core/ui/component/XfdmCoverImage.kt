/*
 * Draws a cover image on top of a placeholder inside a centered Box. The String overload wraps the
 * url with Asset.Factory.fromUrl and hands it to the Asset overload. When the asset's value is
 * null, only the placeholder is drawn. Otherwise a per-asset flag, updated from AsyncImage's
 * onState, keeps the placeholder drawn underneath until the painter reports Success.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter

@Composable
fun XfdmCoverImage(
    title: String,
    cover: Asset?,
    modifier: Modifier = Modifier,
    contentDescription: String = title,
    scale: ContentScale = ContentScale.Crop,
    placeholder: @Composable BoxScope.() -> Unit,
) {
    val asset = cover?.value
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        if (asset == null) {
            placeholder()
        } else {
            // The flag is keyed on asset, so switching to a new asset starts it at false instead
            // of carrying over the previous image's success.
            val loaded = remember(asset) { mutableStateOf(false) }
            // The placeholder stays visible until the image has loaded successfully.
            if (asset.shouldShowPlaceholder(loaded.isLoaded)) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    placeholder()
                }
            }
            // The image is emitted after the placeholder, so it sits on top in the Box, and the
            // placeholder is dropped only once the flag is true.
            AsyncImage(
                model = asset,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                onState = { state ->
                    loaded.setLoaded(state is AsyncImagePainter.State.Success)
                },
                contentScale = scale,
            )
        }
    }
}

@Composable
fun XfdmCoverImage(
    title: String,
    url: String?,
    modifier: Modifier = Modifier,
    contentDescription: String = title,
    scale: ContentScale = ContentScale.Crop,
    placeholder: @Composable BoxScope.() -> Unit,
) {
    XfdmCoverImage(
        title = title,
        cover = Asset.Factory.fromUrl(url),
        modifier = modifier,
        contentDescription = contentDescription,
        scale = scale,
        placeholder = placeholder,
    )
}

private val MutableState<Boolean>.isLoaded: Boolean
    get() = value

private fun MutableState<Boolean>.setLoaded(value: Boolean) {
    this.value = value
}

private fun Any?.shouldShowPlaceholder(isLoaded: Boolean): Boolean {
    // From the call above, the receiver is always non-null, so the result comes down to whether
    // the image has not loaded yet.
    return this == null || isLoaded.not()
}
