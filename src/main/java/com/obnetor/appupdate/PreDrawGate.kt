package com.obnetor.appupdate

import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref

class PreDrawGate(
    private val deadline: Long,
    private val done: Ref.BooleanRef,
    private val view: View,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        val timeUp = SystemClock.uptimeMillis() >= deadline
        // Returning false cancels this frame, so drawing stays held until the flag is set or the
        // uptime deadline passes.
        if (!done.element && !timeUp) return false
        view.viewTreeObserver.removeOnPreDrawListener(this)
        // Either the composition signalled ready or the deadline passed.
        // The hold has served its purpose — let the frame paint.
        return true
    }
}
