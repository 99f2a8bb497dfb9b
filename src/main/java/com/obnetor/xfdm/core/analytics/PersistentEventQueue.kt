/*
 * Keeps analytics events as strings in a JSON array under one SharedPreferences key, oldest first.
 * store appends, peek reads the head and flush removes it, so a sender can peek, send and then
 * flush. Every operation rereads and rewrites the whole array under one lock.
 */
package com.obnetor.xfdm.core.analytics

import android.content.Context
import org.json.JSONArray

internal class PersistentEventQueue(context: Context) : PendingEventStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        "xfdm_openpanel_queue",
        Context.MODE_PRIVATE,
    )
    private val lock = Any()

    override fun store(event: String) {
        synchronized(lock) {
            val currentQueue = readQueue()
            // At 200 entries the oldest is dropped before the append, so the queue never grows
            // past 200: entries 1–200 plus a new one become 2–200 plus the new one.
            val nextQueue = if (currentQueue.size >= MAXIMUM_QUEUE_SIZE) {
                currentQueue.drop(1)
            } else {
                currentQueue
            } + event
            writeQueue(nextQueue)
        }
    }

    override fun peek(): String? = synchronized(lock) { readQueue().firstOrNull() }

    override fun flush() {
        synchronized(lock) {
            val currentQueue = readQueue()
            // Flushing an empty queue writes nothing.
            if (currentQueue.isEmpty()) {
                return
            }
            writeQueue(currentQueue.drop(1))
        }
    }

    override fun clear() {
        synchronized(lock) {
            preferences.edit()
                .remove(KEY_QUEUE)
                .apply()
        }
    }

    private fun readQueue(): List<String> {
        val raw = preferences.getString(KEY_QUEUE, null) ?: return emptyList()
        // Stored text that fails to parse reads as an empty list, and the next store overwrites
        // it.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index -> array.getString(index) }
        }.getOrDefault(emptyList())
    }

    private fun writeQueue(events: List<String>) {
        preferences.edit()
            .putString(KEY_QUEUE, JSONArray(events).toString())
            .apply()
    }

    private companion object {
        const val KEY_QUEUE = "openpanel_queue"
        const val MAXIMUM_QUEUE_SIZE = 200
    }
}
