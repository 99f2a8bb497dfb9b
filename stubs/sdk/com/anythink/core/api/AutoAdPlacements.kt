// Part of the AnyThink ad SDK stand-in (see ATSDK.kt): the auto-load placements of one ad format. A placement
// is filled once the SDK is started and init named it; showing it plays the impression on the main thread
// (show, then close) and loads the next one.
package com.anythink.core.api

import android.os.Handler
import android.os.Looper
import java.util.UUID

internal class AutoAdPlacements {
    private val main = Handler(Looper.getMainLooper())
    private val ready = mutableSetOf<String>()
    private val loaded = mutableMapOf<String, (String) -> Unit>()

    fun init(placementIds: Array<String>, onLoaded: (String) -> Unit, onFailed: (String, AdError) -> Unit) {
        placementIds.forEach { id ->
            main.post {
                if (!ATSDK.started) return@post onFailed(id, AdError("not initialized"))
                loaded[id] = onLoaded
                fill(id)
            }
        }
    }

    fun isAdReady(placementId: String): Boolean = synchronized(ready) { placementId in ready }

    /** Runs [play] with a new impression, or [failed] when the placement has no ad ready. */
    fun show(placementId: String, play: (ATAdInfo) -> Unit, failed: (AdError) -> Unit) {
        val taken = synchronized(ready) { ready.remove(placementId) }
        main.post {
            if (!taken) return@post failed(AdError("4001 no fill"))
            play(ATAdInfo(UUID.randomUUID().toString()))
            fill(placementId)
        }
    }

    private fun fill(placementId: String) {
        val onLoaded = loaded[placementId] ?: return
        main.post {
            synchronized(ready) { ready += placementId }
            onLoaded(placementId)
        }
    }
}
