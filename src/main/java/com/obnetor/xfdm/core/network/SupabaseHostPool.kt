/*
 * Tracks an ordered list of backend hosts and which one is current, so callers can try them in
 * rotation. The list is primary, remote, then built-in hosts, with a persisted host moved to the
 * front when it is present in that list. rotateFrom advances after a failure, and promoteHost
 * marks a working host and persists it when it changes. Mutators are synchronized, while readers
 * take a snapshot of the volatile list.
 */
package com.obnetor.xfdm.core.network

import java.util.concurrent.TimeUnit

class SupabaseHostPool(
    primaryHost: String,
    bakedFallbackHosts: List<String>,
    persistedHost: String? = null,
    initialRemoteHosts: List<String> = emptyList(),
    private val persistCurrent: (String) -> Unit = {},
    private val nowMillis: () -> Long = { TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) },
) {
    private val primaryHost = primaryHost
    private val bakedFallbackHosts = bakedFallbackHosts
    @Volatile private var hosts = normalize(listOf(primaryHost) + initialRemoteHosts + bakedFallbackHosts)
        .let { normalized ->
            persistedHost
                ?.takeIf(normalized::contains)
                ?.let { listOf(it) + normalized.filterNot { host -> host == it } }
                ?: normalized
        }
    @Volatile private var currentHost = persistedHost?.takeIf(hosts::contains) ?: hosts.first()
    // Seeded with the starting host so promoteHost does not persist a host that is already stored.
    private var lastPersistedHost = persistedHost ?: hosts.first()
    @Volatile private var latencySample: Pair<String, Long>? = null

    @Synchronized
    fun updateRemoteHosts(remoteHosts: List<String>) {
        val validated = remoteHosts
            .map(String::trim)
            .filter(hostPattern::matches)
            .distinct()
        // A remote list with no valid names leaves the current order untouched.
        if (validated.isEmpty()) return
        hosts = normalize(validated + primaryHost + bakedFallbackHosts)
        if (currentHost !in hosts) {
            currentHost = hosts.first()
        }
    }

    fun orderedHosts(): List<String> {
        val snapshot = hosts
        // Rotates the snapshot to start at the current host: [a, b, c] with current b gives [b, c,
        // a]. An unknown current host gives index -1, which is coerced to 0.
        val currentIndex = snapshot.indexOf(currentHost).coerceAtLeast(0)
        return snapshot.drop(currentIndex) + snapshot.take(currentIndex)
    }

    fun containsHost(host: String): Boolean = host in hosts

    fun hostCount(): Int = hosts.size

    fun cachedLatency(host: String): Long? =
        latencySample?.takeIf { it.first == host }?.second

    @Synchronized
    fun rotateFrom(host: String) {
        // Failures reported for a host that is no longer current are ignored, so two concurrent
        // failures cannot skip a host. The index wraps, so rotating from the last host returns to
        // the first.
        if (host != currentHost || hosts.size < 2) return
        currentHost = hosts[(hosts.indexOf(host) + 1) % hosts.size]
    }

    @Synchronized
    fun promoteHost(host: String) {
        currentHost = host
        latencySample = host to nowMillis()
        if (lastPersistedHost != host) {
            lastPersistedHost = host
            persistCurrent(host)
        }
    }

    @Synchronized
    fun preferHost(host: String) {
        if (host in hosts) currentHost = host
    }

    companion object {
        private val hostPattern = Regex("^[a-zA-Z0-9.-]+$")

        fun normalize(candidates: List<String>): List<String> =
            candidates.map(String::trim)
                .filter(String::isNotEmpty)
                .distinct()
    }
}
