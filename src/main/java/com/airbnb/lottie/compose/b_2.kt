@file:JvmName("b_2")

package com.airbnb.lottie.compose

import androidx.compose.ui.Modifier

/** 设置 Lottie 动画的渲染尺寸。 */
fun Modifier.a(width: Int, height: Int): Modifier = this then LottieAnimationSizeElement(width, height)
