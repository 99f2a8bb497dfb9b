/*
 * Holds callbacks waiting on each placement's load result. Every operation locks one monitor, so
 * takeAll and unregister never both claim the same callback.
 */
package com.obnetor.xfdm.core.ad

/**
 * 按 placement 保存等待加载结果的回调；takeAll 取出全部回调并返回副本。
 */
internal class PlacementRegistry {
    private val lock = Any()
    private val pendingCallbacks = linkedMapOf<String, MutableList<Any>>()

    fun register(
        placementId: String,
        callback: Any,
    ) {
        synchronized(lock) {
            pendingCallbacks.getOrPut(placementId) { mutableListOf() }.add(callback)
        }
    }

    fun takeAll(placementId: String): List<Any> =
        synchronized(lock) {
            pendingCallbacks.remove(placementId).orEmpty().toList()
        }

    fun unregister(
        placementId: String,
        callback: Any,
    ): Boolean =
        synchronized(lock) {
            val callbacks = pendingCallbacks[placementId] ?: return false
            // Removes a single occurrence, so a callback registered twice stays listed once. Empty
            // lists are dropped so that takeAll finds no stale entry.
            val removed = callbacks.remove(callback)
            if (callbacks.isEmpty()) pendingCallbacks.remove(placementId)
            removed
        }
}
