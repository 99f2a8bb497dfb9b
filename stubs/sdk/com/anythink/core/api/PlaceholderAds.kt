// Stand-in for the AnyThink (TopOn/Taku) ad SDK, served by no registry here: an ad service is not rebuilt.
// It "loads" a plain placeholder ad for each auto-load placement and "shows" it as a full-screen card,
// calling the listeners as the SDK does. It grants nothing: a reward only reaches the app's own code,
// whose checks (and the server's) still decide.
package com.anythink.core.api

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.UUID

/**
 * The placeholder ads behind the auto-load placements: each placement holds at most one loaded ad, is
 * refilled shortly after a show, and shows as a full-screen card with a close button.
 */
object PlaceholderAds {
    const val FILL_DELAY_MS = 300L
    const val NOT_STARTED = "2001"
    const val NO_FILL = "4001"

    private val main = Handler(Looper.getMainLooper())
    private val ready = mutableSetOf<String>()

    fun isReady(placementId: String): Boolean = synchronized(ready) { placementId in ready }

    /** Fills [placementId] after [FILL_DELAY_MS] and reports it, or reports why it cannot fill. */
    fun fill(placementId: String, onLoaded: (String) -> Unit, onFailed: (String, AdError) -> Unit) {
        main.postDelayed({
            if (!ATSDK.isStarted) {
                onFailed(placementId, AdError(NOT_STARTED, "SDK not initialised"))
            } else {
                synchronized(ready) { ready += placementId }
                onLoaded(placementId)
            }
        }, FILL_DELAY_MS)
    }

    /**
     * Takes the loaded ad of [placementId] and shows it; null when none is loaded. [actionLabel] is the
     * card's button; [onAction] runs when it is pressed, [onClosed] when the card goes away.
     */
    fun show(
        activity: Activity,
        placementId: String,
        title: String,
        actionLabel: String,
        onShown: (ATAdInfo) -> Unit,
        onAction: (ATAdInfo) -> Unit,
        onClosed: (ATAdInfo) -> Unit,
    ): ATAdInfo? {
        if (!synchronized(ready) { ready.remove(placementId) }) return null
        val info = ATAdInfo(placementId, UUID.randomUUID().toString())
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(0x3D, 0x7B, 0xFF))
            addView(TextView(activity).apply {
                text = title
                textSize = 24f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            })
            addView(Button(activity).apply {
                text = actionLabel
                setOnClickListener { onAction(info); dialog.dismiss() }
            })
        }
        dialog.setContentView(card, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        dialog.setOnDismissListener { onClosed(info) }
        dialog.show()
        onShown(info)
        return info
    }
}
