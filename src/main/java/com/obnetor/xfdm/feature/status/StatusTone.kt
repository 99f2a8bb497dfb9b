/*
 * Enumerates five status tones; nothing in this file assigns them.
 */
package com.obnetor.xfdm.feature.status

enum class StatusTone {
    Success, Degraded, Down, Maintenance, Neutral
}
