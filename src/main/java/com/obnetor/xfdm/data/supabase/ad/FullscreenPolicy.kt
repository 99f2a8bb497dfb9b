package com.obnetor.xfdm.data.supabase.ad

/**
 * The remote fullscreen policy as sent: the global interstitial cooldown in seconds and the daily cap.
 */
data class FullscreenPolicy(
    val globalCooldownSeconds: Int,
    val dailyCap: Int,
)
