/*
 * Shows a full-screen brand image over a background colour and blocks input beneath it while
 * shown. It takes focus on first composition so its key preview handler receives key events, lets
 * only Back through and consumes every pointer event.
 */
package com.obnetor.appupdate

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

@Composable
internal fun BrandStartupScreen(onExit: () -> Unit, modifier: Modifier = Modifier) {
    val focusRequester = remember { FocusRequester() }

    // Runs once per entry into composition. The Box chain attaches focusRequester before
    // focusable, so this request focuses the Box itself.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    // With enabled set to false, this handler does not intercept Back, which falls through to any
    // outer handler.
    BackHandler(enabled = false, onBack = onExit)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.brand_startup_background))
            .testTag("brand-startup-screen")
            .focusRequester(focusRequester)
            // Swallow every key except Back.
            .onPreviewKeyEvent { it.key != Key.Back }
            .focusable()
            // Consume all pointer input so nothing underneath reacts.
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // The loop runs until the pointerInput coroutine is cancelled, which happens
                    // when the Box leaves composition.
                    while (true) {
                        awaitPointerEvent().changes.forEach { change -> change.consume() }
                    }
                }
            },
    ) {
        // Crop keeps the image's aspect ratio while filling the screen, trimming whatever
        // overflows.
        Image(
            painter = painterResource(R.drawable.brand_startup_material),
            contentDescription = stringResource(R.string.brand_startup_description),
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
