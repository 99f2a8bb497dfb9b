/*
 * Keeps the player activity's requested orientation and system bars in step with fullscreen,
 * screen-lock and picture-in-picture state from a composable. FullscreenBehavior finds the hosting
 * Activity. It then applies window state through applyFullscreenWindow whenever its key flags
 * change and again on every ON_RESUME. Long-lived observers read the newest values through
 * rememberUpdatedState holders. A device orientation listener turns physical rotation into
 * fullscreen enter or exit requests via resolveAutoRotation. Disposal resets orientation to
 * unspecified and shows the bars through restoreSystemBars.
 */
package com.obnetor.xfdm.feature.play

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.provider.Settings
import android.view.OrientationEventListener
import android.view.Surface
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.ui.edgetoedge.enableEdgeToEdge
import theme.LocalDarkTheme

// 播放页全屏行为封装：统一处理方向、系统栏显隐和生命周期恢复。

@Composable
fun FullscreenBehavior(
    isFullscreen: Boolean,
    screenLocked: Boolean,
    pictureInPictureActive: Boolean = false,
    allowLandscapeWithoutFullscreen: Boolean = false,
    isLandscape: Boolean = false,
    isSensorRotation: Boolean = true,
    onFullscreenChange: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // If the context chain holds no Activity, the composable returns before registering any
    // effect, so the window is never touched.
    val activity = remember(context) { context.findActivity() } ?: return
    // 应用主题的明暗，用来决定系统栏图标明暗。
    val appDarkTheme = LocalDarkTheme.current
    
    // These holders let the resume observer and orientation listener, created once per key, read
    // values from the latest composition instead of the ones captured when they were created.
    val latestIsFullscreen by rememberUpdatedState(isFullscreen)
    val latestIsScreenLocked by rememberUpdatedState(screenLocked)
    val latestIsPictureInPicture by rememberUpdatedState(pictureInPictureActive)
    val latestAllowLandscape by rememberUpdatedState(allowLandscapeWithoutFullscreen)
    val latestSensorRotationEnabled by rememberUpdatedState(isSensorRotation)
    val latestOnFullscreenChange by rememberUpdatedState(onFullscreenChange)
    val latestAppDarkTheme by rememberUpdatedState(appDarkTheme)

    // 方向监听的初始横竖状态只取首次组合时的值。
    val initialIsLandscape = remember { isLandscape }
    
    // 锁定屏幕时按当时的物理方向记录的横屏方向。
    var lockedLandscapeOrientation by rememberSaveable { mutableIntStateOf(0) }
    // Mirrors the saved lock orientation so the resume observer reapplies the direction captured
    // at lock time.
    val latestLockedOrientation by rememberUpdatedState(lockedLandscapeOrientation)

    // 状态栏始终使用浅色图标。
    SideEffect {
        activity.createWindowInsetsController().apply {
            isAppearanceLightStatusBars = false
        }
    }

    // isLandscape and isSensorRotation are not keys, so changing only them does not reapply the
    // window here.
    LaunchedEffect(isFullscreen, screenLocked, pictureInPictureActive, allowLandscapeWithoutFullscreen, appDarkTheme) {
        if (screenLocked && (isFullscreen || allowLandscapeWithoutFullscreen)) {
            // 读取当前旋转 0/1/2/3，而不是 Configuration 中的横竖种类，
            // 这样进入锁定横屏模式后的反向横屏也能保留。
            lockedLandscapeOrientation = activity.window.decorView.display?.rotation.toLandscapeOrientation()
        }

        activity.applyFullscreenWindow(
            isFullscreen,
            screenLocked,
            pictureInPictureActive,
            allowLandscapeWithoutFullscreen,
            lockedLandscapeOrientation,
            appDarkTheme
        )
    }

    // 每次 ON_RESUME 时重新应用一次系统栏和方向状态。
    DisposableEffect(lifecycleOwner, activity) {
        // Only ON_RESUME is handled, and it reuses applyFullscreenWindow with the newest values,
        // so resume and state changes resolve the same inputs to the same window.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                activity.applyFullscreenWindow(
                    isFullscreen = latestIsFullscreen,
                    isScreenLocked = latestIsScreenLocked,
                    isPictureInPicture = latestIsPictureInPicture,
                    allowLandscapeWithoutFullscreen = latestAllowLandscape,
                    lockedOrientation = latestLockedOrientation,
                    isAppDarkTheme = latestAppDarkTheme,
                )
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the owner or activity key changes keeps an old lifecycle from
        // still driving the window.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // 进入时重置状态栏图标，离开时恢复方向与系统栏。
    DisposableEffect(activity) {
        activity.createWindowInsetsController().apply {
            isAppearanceLightStatusBars = false
        }
        onDispose {
            // The theme passed here is the value from the last composition, since appDarkTheme is
            // not a key of this effect.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            restoreSystemBars(activity, latestAppDarkTheme)
        }
    }

    DisposableEffect(activity) {
        // The listener-local isLandscape starts from the first composed value and afterwards
        // follows only sensor readings, never later isLandscape parameters.
        val orientationListener = object : OrientationEventListener(activity) {
            var isLandscape = initialIsLandscape
            override fun onOrientationChanged(orientation: Int) {
                // While in picture-in-picture or locked, readings are dropped before the local
                // landscape flag is updated.
                if (latestIsPictureInPicture || latestIsScreenLocked) return
                if (orientation == ORIENTATION_UNKNOWN) return

                // Angles between the bands act as a dead zone. For example, 45 or 150 degrees
                // returns without changing state, so a tilted device cannot flip modes. 90 or 270
                // counts as landscape, and 10 or 350 counts as portrait.
                val targetIsLandscape = when {
                    orientation in 60..120 || orientation in 240..300 -> true
                    orientation <= 30 || orientation >= 330 -> false
                    else -> return
                }

                if (targetIsLandscape != this.isLandscape) {
                    // The new direction is recorded before the auto-rotate check, so a rotation
                    // seen while system auto-rotate is off is consumed and not replayed once it is
                    // turned on.
                    this.isLandscape = targetIsLandscape
                    // A missing setting reads as 0, which is treated as auto-rotate off.
                    val isSystemAutoRotateEnabled = Settings.System.getInt(
                        activity.contentResolver,
                        Settings.System.ACCELEROMETER_ROTATION, 0
                    ) == 1

                    if (isSystemAutoRotateEnabled) {
                        resolveAutoRotation(
                            targetIsLandscape = targetIsLandscape,
                            isFullscreen = latestIsFullscreen,
                            allowLandscapeWithoutFullscreen = latestAllowLandscape,
                            isSensorRotationEnabled = latestSensorRotationEnabled,
                        )?.let { latestOnFullscreenChange(it) }
                    }
                }
            }
        }
        
        // Without a usable sensor the listener is never enabled, so fullscreen changes come only
        // from explicit callers.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable()
        }
        
        onDispose {
            orientationListener.disable()
        }
    }
}

/**
 * Only ROTATION_270 maps to reverse landscape. ROTATION_0, ROTATION_90, ROTATION_180 and a null
 * display all map to normal landscape.
 */
private fun Int?.toLandscapeOrientation(): Int =
    if (this == Surface.ROTATION_270) {
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
    } else {
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

/**
 * Unwraps ContextWrapper layers through baseContext until an Activity appears, returning null when
 * the chain ends in a non-wrapper context.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

// 返回键：全屏时退出全屏，否则退出播放。
fun handleFullscreenBack(
    isFullscreen: Boolean,
    onExitFullscreen: () -> Unit,
    onExitPlayback: () -> Unit,
) {
    if (isFullscreen) {
        onExitFullscreen()
        return
    }
    onExitPlayback()
}

/**
 * Returns false only when both arguments are true; for example, (true, false) gives true.
 */
fun isNotBothTrue(first: Boolean, second: Boolean): Boolean = !first || !second

/**
 * Both flags come from the fullscreen state alone in playerSystemBarPlanFor, so bars are hidden
 * exactly when swipe reveals them only transiently.
 */
private data class PlayerSystemBarPlan(
    val hideSystemBars: Boolean,
    val useTransientBars: Boolean,
)

private fun playerSystemBarPlanFor(isFullscreen: Boolean): PlayerSystemBarPlan = PlayerSystemBarPlan(
    hideSystemBars = isFullscreen,
    useTransientBars = isFullscreen,
)

/**
 * Returns the fullscreen value to request, or null for no change. Landscape while windowed gives
 * true, unless landscape is allowed without fullscreen and sensor rotation is off. Portrait while
 * fullscreen gives false. Landscape while fullscreen, or portrait while windowed, gives null.
 */
private fun resolveAutoRotation(
    targetIsLandscape: Boolean,
    isFullscreen: Boolean,
    allowLandscapeWithoutFullscreen: Boolean,
    isSensorRotationEnabled: Boolean,
): Boolean? = when {
    targetIsLandscape && !isFullscreen -> {
        if (allowLandscapeWithoutFullscreen && !isSensorRotationEnabled) null else true
    }
    !targetIsLandscape && isFullscreen -> false
    else -> null
}

/**
 * Shared by the state effect and the resume observer, so both paths give the same window for the
 * same inputs.
 */
private fun Activity.applyFullscreenWindow(
    isFullscreen: Boolean,
    isScreenLocked: Boolean,
    isPictureInPicture: Boolean,
    allowLandscapeWithoutFullscreen: Boolean,
    lockedOrientation: Int,
    isAppDarkTheme: Boolean,
) {
    val controller = createWindowInsetsController()
    val systemBarPlan = playerSystemBarPlanFor(isFullscreen)

    // 按画中画、锁定、全屏状态决定请求的方向。
    requestedOrientation = when {
        isPictureInPicture -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // 锁定屏幕是更强的意图：它只跟随进入锁定时那一个方向，
        // 即便用户仍在使用横屏按钮做局部横屏也只冻结这个方向。
        isScreenLocked && (isFullscreen || allowLandscapeWithoutFullscreen) ->
            lockedOrientation
        // Branch order matters: picture-in-picture beats everything, and a lock beats this case,
        // which otherwise leaves fullscreen with landscape allowed free to rotate.
        isFullscreen && allowLandscapeWithoutFullscreen ->
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Plain fullscreen follows the sensor between both landscape directions but never returns
        // to portrait.
        isFullscreen -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // 没有全屏但已开启横屏按钮：不强制方向。
        allowLandscapeWithoutFullscreen -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    // 全屏时隐藏系统栏，滑动可短暂呼出。
    controller.systemBarsBehavior = if (systemBarPlan.useTransientBars) {
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    } else {
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE
    }
    if (systemBarPlan.hideSystemBars) {
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
    controller.isAppearanceLightStatusBars = false
    // Navigation icon tone follows the app theme only while bars are visible; when they are
    // hidden, the previous tone is left as is. For example, a dark theme sets the light appearance
    // to false, giving light icons.
    if (!systemBarPlan.hideSystemBars) {
        controller.isAppearanceLightNavigationBars = !isAppDarkTheme
    }
}

/**
 * Called on disposal. The edge-to-edge step runs only when the activity is a ComponentActivity.
 */
fun restoreSystemBars(activity: Activity, isAppDarkTheme: Boolean) {
    val controller = activity.createWindowInsetsController()
    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE
    controller.show(WindowInsetsCompat.Type.systemBars())
    (activity as? ComponentActivity)?.enableEdgeToEdge(isAppDarkTheme)
}

/**
 * Builds a new compat controller for the window on each call; none is kept between calls.
 */
private fun Activity.createWindowInsetsController(): WindowInsetsControllerCompat =
    WindowInsetsControllerCompat(window, window.decorView)
