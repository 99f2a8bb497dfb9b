/*
 * Caches per-host answers from a delegate Dns. Answers younger than freshMillis (10 minutes) are
 * served directly. Answers younger than staleMillis (12 hours) are served while a background
 * refresh runs, and older or missing ones block on a lookup. Blocking lookups and refreshes both
 * go through lookupShared, where inFlight lets concurrent callers for one host share a single
 * FutureTask. Only non-empty results are cached, stamped with the time they were stored.
 */
package com.obnetor.xfdm.core.network

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Dns

class CachingDns(
  private val delegate: Dns,
  private val freshMillis: Long = 10 * 60 * 1000,
  private val staleMillis: Long = 12 * 60 * 60 * 1000,
  private val nowMillis: () -> Long = { monotonicNowMillis() },
  private val refreshExecutor: Executor = Companion.refreshExecutor,
) : Dns {
  private val cache = ConcurrentHashMap<String, CacheEntry>()
  private val inFlight = ConcurrentHashMap<String, FutureTask<List<InetAddress>>>()

  fun clearCache() {
    cache.clear()
  }

  private fun scheduleRefresh(hostname: String) {
    // Skips the refresh while a lookup for this host is running. If this check races with another
    // caller, putIfAbsent still lets only one task run.
    if (inFlight.containsKey(hostname)) {
      return
    }
    try {
      // A rejecting executor only loses the refresh, and the stale entry keeps being served until
      // it passes staleMillis.
      refreshExecutor.execute { refreshQuietly(this, hostname) }
    } catch (_: RuntimeException) {
    }
  }

  // Concurrent lookups of the same host share one delegate lookup.
  private fun lookupShared(hostname: String): List<InetAddress> {
    val task = FutureTask<List<InetAddress>> { lookupAndCache(this, hostname) }
    val existing = inFlight.putIfAbsent(hostname, task)
    if (existing == null) {
      try {
        task.run()
      } finally {
        inFlight.remove(hostname, task)
      }
    }
    try {
      // The caller whose task was stored runs it on its own thread, and every other caller blocks
      // on that task's result.
      return (existing ?: task).get()
    } catch (e: ExecutionException) {
      val cause = e.cause
      // Only the caller that ran the task rethrows the delegate's UnknownHostException unchanged.
      // Each waiter gets its own UnknownHostException carrying the original as its cause.
      if (cause is UnknownHostException && existing == null) throw cause
      throw UnknownHostException(hostname).apply { initCause(cause ?: e) }
    } catch (e: InterruptedException) {
      // Restores the interrupt flag before turning the interruption into a lookup failure.
      Thread.currentThread().interrupt()
      throw UnknownHostException(hostname).apply { initCause(e) }
    }
  }

  // Fresh entries are returned as they are; stale ones are returned while a refresh runs in the
  // background; older or missing ones are looked up right away.
  override fun lookup(hostname: String): List<InetAddress> {
    val entry = cache[hostname]
    if (entry != null) {
      val ageMillis = nowMillis() - entry.cachedAtMillis
      if (ageMillis < freshMillis) {
        return entry.addresses
      }
      if (ageMillis < staleMillis) {
        scheduleRefresh(hostname)
        return entry.addresses
      }
    }
    return lookupShared(hostname)
  }

  internal class CacheEntry(val addresses: List<InetAddress>, val cachedAtMillis: Long)

  companion object {
    /**
     * Allows at most two refresh threads and no queue, so DiscardPolicy silently drops extra
     * refreshes. Idle threads exit after 30 seconds.
     */
    private val refreshExecutor =
      ThreadPoolExecutor(
        0,
        2,
        30,
        TimeUnit.SECONDS,
        SynchronousQueue<Runnable>(),
        ::newDaemonThread,
        ThreadPoolExecutor.DiscardPolicy(),
      )

    private fun monotonicNowMillis(): Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime())

    private fun newDaemonThread(runnable: Runnable): Thread =
      Thread(runnable, "xfdm-dns-refresh").apply { isDaemon = true }

    private fun refreshQuietly(dns: CachingDns, hostname: String) {
      try {
        dns.lookupShared(hostname)
      } catch (_: Exception) {
      }
    }

    private fun lookupAndCache(dns: CachingDns, hostname: String): List<InetAddress> {
      val addresses = dns.delegate.lookup(hostname)
      // An empty result is returned but not cached, so the next lookup goes to the delegate again.
      if (addresses.isNotEmpty()) {
        dns.cache[hostname] = CacheEntry(addresses, dns.nowMillis())
      }
      return addresses
    }
  }
}
