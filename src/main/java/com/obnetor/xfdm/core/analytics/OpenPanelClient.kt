/*
 * Queues analytics events as JSON strings in a pending store and sends them in order through an
 * EventSender. track and identify build payloads, enqueueEvent wraps each one as type plus payload
 * and stores it, then a flush is scheduled about 1.5 seconds later. flush drains the store one
 * event at a time until peek returns null or a send fails. profileId, set by identify, is added to
 * later track payloads until reset.
 */
package com.obnetor.xfdm.core.analytics

import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class OpenPanelClient(
    private val config: OpenPanelConfig,
    private val http:   EventSender,
    private val store:  PendingEventStore,
    private val scope:  CoroutineScope,
) {
    companion object {
        private const val TAG = "OpenPanel"
    }

    /**
     * flushing is claimed under a lock and cleared in a finally, so a flush call made while a
     * drain runs returns at once.
     */
    @Volatile private var flushing  = false
    @Volatile private var scheduled = false

    @Volatile private var profileId: String? = null

    private val globalProperties: MutableMap<String, String>
    /**
     * Device properties are captured once and copied into every track payload, with null Build
     * fields sent as empty strings.
     */
    init {
        globalProperties = mutableMapOf(
            "__osVersion" to (Build.VERSION.RELEASE ?: ""),
            "__brand"     to (Build.BRAND ?: ""),
            "__model"     to (Build.MODEL ?: ""),
            "__channel"   to config.channel,
        )
    }

    fun reset() {
        profileId = null
        store.clear()
    }

    /**
     * Keys are written as globals, then properties, then profileId, so later keys replace earlier
     * ones; a property __channel=beta overrides config.channel.
     */
    fun track(name: String, properties: Map<String, String>) {
        val payload = JSONObject().apply {
            put("name", name)
            synchronized(globalProperties) {
                globalProperties.forEach { (k, v) -> put(k, v) }
            }
            properties.forEach { (k, v) -> put(k, v) }
            profileId?.let { put("profileId", it) }
        }
        enqueueEvent("track", payload)
    }

    /**
     * The id is saved before enqueuing so later track calls carry it; a trait named profileId
     * would replace the id in this payload only.
     */
    fun identify(profileId: String, traits: Map<String, String>) {
        this.profileId = profileId
        val payload = JSONObject().apply {
            put("profileId", profileId)
            traits.forEach { (k, v) -> put(k, v) }
        }
        enqueueEvent("identify", payload)
    }

    fun flush() {
        synchronized(this) {
            if (flushing) return
            flushing = true
        }

        scope.launch {
            try {
                while (true) {
                    // A failed send breaks the loop before store.flush runs, and nothing retries
                    // until flush is called again, for example by the next enqueue.
                    val event = store.peek() ?: break
                    val ok    = http.sendEvent(buildTrackUrl(), buildHeaders(), event)
                    if (!ok) break
                    store.flush()
                }
            } finally {
                flushing = false
            }
        }
    }

    private fun enqueueEvent(type: String, payload: JSONObject) {
        val event = JSONObject().apply {
            put("type",    type)
            put("payload", payload)
        }.toString()

        if (config.debugLogging) Log.d(TAG, "queue $type: $event")
        store.store(event)
        scheduleFlush()
    }

    /**
     * Events enqueued while a timer is pending share it; scheduled is cleared before flush runs,
     * so later events start a new timer.
     */
    private fun scheduleFlush() {
        if (scheduled) return
        scheduled = true
        scope.launch {
            delay(1_500)
            scheduled = false
            flush()
        }
    }

    /**
     * A trailing '/' or '//' on apiUrl still yields exactly one slash before track; identify
     * events use this same endpoint.
     */
    private fun buildTrackUrl(): String =
        "${config.apiUrl.trimEnd('/')}/track"

    private fun buildHeaders(): Map<String, String> =
        buildMap {
            put("Content-Type",               "application/json")
            put("openpanel-client-id",         config.clientId)
            put("openpanel-sdk-name",          "kotlin-xfdm")
            put("openpanel-sdk-version",       "1")
            // The secret header is sent only when the configured secret is non-null and not blank.
            config.clientSecret?.takeIf { it.isNotBlank() }?.let {
                put("openpanel-client-secret", it)
            }
        }
}
