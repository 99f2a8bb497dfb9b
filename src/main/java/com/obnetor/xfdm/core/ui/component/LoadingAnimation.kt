/*
 * Plays the bundled list-loading Lottie animation in an endless loop, centred in a Box. With a
 * size, the Box is a fixed square of that size. Without one, it is a square two-thirds of the
 * available width.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.obnetor.xfdm.core.ui.R

@Composable
fun XfdmLoadingAnimation(modifier: Modifier = Modifier, size: Dp? = null) {
    val composition by rememberLottieComposition(
        LottieCompositionSpec.RawRes(R.raw.list_loading_animation),
    )
    // The speed of 1.12 plays the animation a little faster than its authored rate. The state is
    // read only inside the progress lambda below, so LottieAnimation reads each new frame itself
    // rather than this function's body reading it.
    val progressState = animateLottieCompositionAsState(
        composition = composition,
        iterations = LottieConstants.IterateForever,
        speed = 1.12f,
    )
    // The caller's modifier comes first, so its own constraints apply before the sizing. For
    // example, size = 48.dp gives a 48 by 48 box.
    val sizeModifier = if (size == null) {
        modifier
            .fillMaxWidth(fraction = 0.66f)
            .aspectRatio(1f)
    } else {
        modifier.size(size)
    }

    Box(
        modifier = sizeModifier,
        contentAlignment = Alignment.Center,
    ) {
        // Fills the Box so the animation takes whichever size was computed above.
        LottieAnimation(
            composition = composition,
            progress = { progressState.value },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
