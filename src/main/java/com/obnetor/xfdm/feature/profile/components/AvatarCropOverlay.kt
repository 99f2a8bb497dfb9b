package com.obnetor.xfdm.feature.profile.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.obnetor.xfdm.domain.repository.AvatarCropRect
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Full-screen crop of a picked image: a square frame that is dragged and pinched over the image.
 * The confirmed frame goes out as fractions (0..1) of the image's width and height.
 */
@Composable
fun AvatarCropOverlay(
    imageUri: String,
    onCropConfirmed: (AvatarCropRect) -> Unit,
    onDismiss: () -> Unit,
) {
    // Width over height of the loaded image; square until it has loaded.
    var aspect by remember(imageUri) { mutableStateOf(1f) }
    // Frame centre and side, as fractions of the image box's width.
    var centerX by remember(imageUri) { mutableFloatStateOf(0.5f) }
    var centerY by remember(imageUri) { mutableFloatStateOf(0.5f) }
    var side by remember(imageUri) { mutableFloatStateOf(1f) }
    // The largest square that fits the image, and the frame, in box-width fractions.
    val maxSide = min(1f, 1f / aspect)
    val frame = side.coerceIn(0.1f, maxSide)
    val left = (centerX - frame / 2).coerceIn(0f, 1f - frame)
    val top = (centerY - frame / 2).coerceIn(0f, 1f / aspect - frame)
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black).testTag("avatar_crop_overlay"), verticalArrangement = Arrangement.Center) {
            BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(aspect)) {
                val boxW = constraints.maxWidth.toFloat()
                AsyncImage(
                    model = imageUri,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                    onSuccess = { state ->
                        val size = state.painter.intrinsicSize
                        if (size.width > 0f && size.height > 0f) aspect = size.width / size.height
                    },
                )
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(aspect, boxW) {
                            detectTransformGestures { _, pan: Offset, zoom, _ ->
                                side = (side * zoom).coerceIn(0.1f, maxSide)
                                centerX = (centerX + pan.x / boxW).coerceIn(0f, 1f)
                                centerY = (centerY + pan.y / boxW).coerceIn(0f, 1f / aspect)
                            }
                        },
                ) {
                    with(LocalDensity.current) {
                        Box(
                            Modifier
                                .offset { IntOffset((left * boxW).roundToInt(), (top * boxW).roundToInt()) }
                                .size((frame * boxW).toDp())
                                .border(2.dp, Color.White),
                        )
                    }
                }
            }
            Row(Modifier.align(Alignment.CenterHorizontally).padding(8.dp)) {
                TextButton(onClick = onDismiss) { Text("取消", color = Color.White) }
                // The frame in fractions of the image's own width and height.
                TextButton(onClick = { onCropConfirmed(AvatarCropRect(left, top * aspect, left + frame, (top + frame) * aspect)) }) {
                    Text("使用", color = Color.White)
                }
            }
        }
    }
}
