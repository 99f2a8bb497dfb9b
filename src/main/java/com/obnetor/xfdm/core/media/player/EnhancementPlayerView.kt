/*
 * Extends Media3's PlayerView with aspect-mode handling and an overlay ImageView that shows a
 * bitmap captured from the video TextureView. The aspect state (videoAspectMode, sourceAspectRatio
 * and effectsLetterboxFrame) all goes through applyAspectMode. That method sets the resize mode,
 * the overlay scaling, the content-frame ratio and a TextureView scale matrix. The overlay is
 * shown from onSizeChanged and released through scheduleHoldIfVisible once the time set by
 * startHold has passed. pauseGeneration voids any posted release whenever the hold state changes,
 * and clearHeldFrame resets everything, including on detach.
 */
package com.obnetor.xfdm.core.media.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.SystemClock
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.R
import com.obnetor.xfdm.core.media.PlayerVideoAspectMode

@OptIn(UnstableApi::class)
class EnhancementPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : PlayerView(context, attrs) {
    /**
     * The overlay is added last in init, so it draws above the video surface. It stays INVISIBLE
     * until a frame is captured and is hidden from accessibility services.
     */
    private val heldFrameView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setBackgroundColor(Color.BLACK)
        visibility = INVISIBLE
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Set by the owner; onSizeChanged captures a frame only while this returns true.
     */
    internal var shouldHoldPausedFrame: () -> Boolean = { false }
    /**
     * The capture source can be replaced; by default it takes a scaled snapshot of the
     * TextureView.
     */
    internal var capturePausedFrame: () -> Bitmap? = ::captureTextureFrame

    /**
     * Null when the layout has no exo_content_frame; then only the resize mode, overlay scaling
     * and texture transform are applied.
     */
    private val contentFrame: AspectRatioFrameLayout? = findViewById(R.id.exo_content_frame)

    /**
     * Each of these setters returns early on an unchanged value, so applyAspectMode and the
     * texture matrix are recomputed only on real changes.
     */
    internal var videoAspectMode: PlayerVideoAspectMode = PlayerVideoAspectMode.Original
        set(value) {
            if (field == value) {
                return
            }
            field = value
            applyAspectMode()
        }

    internal var sourceAspectRatio = 0f
        set(value) {
            if (field == value) {
                return
            }
            field = value
            applyAspectMode()
        }

    internal var effectsLetterboxFrame = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            applyAspectMode()
        }

    /**
     * Incremented on every hold state change. A posted release captures this value and acts only
     * if it is still the same.
     */
    private var pauseGeneration = 0L

    // Time from which a visible held frame may be released; Long.MAX_VALUE means never.
    private var startHoldAtMs = Long.MAX_VALUE

    internal val hasHeldFrame: Boolean
        get() = heldFrameView.visibility == VISIBLE

    init {
        // The texture transform pivots on the view centre, so it is reapplied whenever the
        // TextureView's layout changes.
        addView(heldFrameView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        (videoSurfaceView as? TextureView)?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            applyTextureTransform()
        }
    }

    private fun applyAspectMode() {
        setResizeMode(resizeMode(videoAspectMode))
        heldFrameView.scaleType = if (videoAspectMode == PlayerVideoAspectMode.Fill) {
            ImageView.ScaleType.CENTER_CROP
        } else {
            ImageView.ScaleType.FIT_CENTER
        }
        contentFrame?.setAspectRatio(aspectRatioFor(videoAspectMode, sourceAspectRatio))
        applyTextureTransform()
    }

    private fun applyTextureTransform() {
        val textureView = videoSurfaceView as? TextureView ?: return
        // Scaling applies only while effects letterbox the frame; the pair from fitRatios is used
        // as the x and y scale factors.
        val scale = if (effectsLetterboxFrame) {
            fitRatios(
                refAspect = sourceAspectRatio,
                candAspect = aspectRatioFor(videoAspectMode, sourceAspectRatio)
            )
        } else {
            1f to 1f
        }
        // A unit scale in both axes clears the transform with null instead of installing an
        // identity matrix.
        textureView.setTransform(
            if (scale.first != 1f || scale.second != 1f) {
                Matrix().apply {
                    setScale(scale.first, scale.second, textureView.width / 2f, textureView.height / 2f)
                }
            } else {
                null
            }
        )
    }

    private fun captureTextureFrame(): Bitmap? {
        val textureView = videoSurfaceView as? TextureView ?: return null
        if (!textureView.isAvailable || textureView.width <= 0 || textureView.height <= 0) {
            return null
        }
        // Caps the longer side at 1920 px without upscaling: a 3840x2160 view gives scale 0.5 and
        // a 1920x1080 bitmap, while 1280x720 stays at scale 1.
        val scale = minOf(1.0, 1920.0 / maxOf(textureView.width, textureView.height))
        // coerceAtLeast(1) keeps extreme shapes from rounding a side to zero: 4000x1 scales by
        // 0.48, so the height of 0.48 truncates to 0 and is raised to 1.
        val width = (textureView.width * scale).toInt().coerceAtLeast(1)
        val height = (textureView.height * scale).toInt().coerceAtLeast(1)
        return textureView.getBitmap(width, height)
    }

    internal fun clearHeldFrame() {
        // Bumping the generation turns any release already posted by scheduleHoldIfVisible into a
        // no-op.
        pauseGeneration++
        startHoldAtMs = Long.MAX_VALUE
        heldFrameView.visibility = INVISIBLE
        // Drops the bitmap reference so the captured frame is not kept alive by the hidden view.
        heldFrameView.setImageDrawable(null)
    }

    internal fun startHold() {
        // Also invalidates pending releases; scheduleHoldIfVisible ignores any nowMs earlier than
        // this timestamp.
        pauseGeneration++
        startHoldAtMs = SystemClock.elapsedRealtime()
    }

    internal fun showHeldFrame() {
        // An overlay that is already visible is kept rather than recaptured, so repeated resizes
        // keep the first snapshot.
        if (heldFrameView.visibility == VISIBLE) {
            return
        }
        // Exceptions from capture and null bitmaps are both absorbed, which leaves the overlay
        // hidden.
        runCatching { capturePausedFrame() }.getOrNull()?.let { bitmap ->
            heldFrameView.setImageBitmap(bitmap)
            heldFrameView.visibility = VISIBLE
        }
    }

    override fun onContentAspectRatioChanged(contentFrame: AspectRatioFrameLayout?, aspectRatio: Float) {
        applyAspectMode()
    }

    override fun onDetachedFromWindow() {
        clearHeldFrame()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(width: Int, height: Int, oldwidth: Int, oldHeight: Int) {
        // Only a resize between two non-zero sizes counts, so the first layout from 0x0 and a
        // collapse to zero never show a held frame.
        if (oldwidth > 0 && oldHeight > 0 && width > 0 && height > 0 && shouldHoldPausedFrame()) {
            // Runs before super.onSizeChanged and before the children are laid out again, so the
            // TextureView still has its previous bounds.
            showHeldFrame()
            // Cancels pending releases and restores the MAX_VALUE sentinel, so the overlay stays
            // up until startHold sets a release time or clearHeldFrame runs.
            pauseGeneration++
            startHoldAtMs = Long.MAX_VALUE
        }
        super.onSizeChanged(width, height, oldwidth, oldHeight)
    }

    internal fun scheduleHoldIfVisible(nowMs: Long) {
        // Nothing happens when no frame is shown or nowMs is before the release time; with the
        // MAX_VALUE sentinel, no nowMs passes.
        if (heldFrameView.visibility != VISIBLE || nowMs < startHoldAtMs) {
            return
        }
        // The generation is captured now, so a clearHeldFrame, startHold or qualifying resize
        // before the callbacks run makes this release do nothing.
        val generation = pauseGeneration
        // Waits two animation frames before releasing the held frame.
        postOnAnimation {
            postOnAnimation { clearHeldFrameIfCurrent(generation) }
        }
    }

    private fun clearHeldFrameIfCurrent(generation: Long) {
        if (generation == pauseGeneration) {
            clearHeldFrame()
        }
    }
}
