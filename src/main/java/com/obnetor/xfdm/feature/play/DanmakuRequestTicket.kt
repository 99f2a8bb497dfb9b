/*
 * Pairs a Long id with a DanmakuRequestKey; equality compares both.
 */
package com.obnetor.xfdm.feature.play

internal data class DanmakuRequestTicket(
    val id: Long,
    val key: DanmakuRequestKey,
)
