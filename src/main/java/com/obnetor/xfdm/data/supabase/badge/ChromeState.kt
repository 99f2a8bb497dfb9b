package com.obnetor.xfdm.data.supabase.badge

import java.time.Instant

/**
 * How a badge's expiry text reads: absent, a valid instant, or unparseable.
 */
internal sealed interface ChromeState {
    data object NoExpiry : ChromeState

    data object Invalid : ChromeState

    data class Expires(val expiresAt: Instant) : ChromeState
}
