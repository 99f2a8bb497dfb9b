package com.obnetor.xfdm.feature.profile

import java.time.Instant

/**
 * An entry of a feedback timeline: a key that stays unique in its list and an Instant timestamp.
 */
interface FeedbackListEntry {
    val key: String
    val timestamp: Instant
}
