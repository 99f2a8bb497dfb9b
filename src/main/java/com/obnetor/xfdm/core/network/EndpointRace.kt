/*
 * Probes every pool host in parallel when the primary seems slow, and moves a healthy host to the
 * front only if the primary's probe does not succeed. scheduleRace filters requests: the racing
 * flag allows one race at a time, and lastRaceMillis allows one race per raceIntervalMillis. It
 * then hands the race to the executor, and runAndRelease clears racing when the race ends. The
 * same executor also runs the probe tasks, so a race holds one thread plus one thread per host.
 */
package com.obnetor.xfdm.core.network

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class EndpointRace(
  private val pool: SupabaseHostPool,
  private val probe: (String) -> Boolean,
  private val executor: ExecutorService = raceExecutor,
  private val nowMillis: () -> Long = { monotonicNowMillis() },
  private val raceIntervalMillis: Long = 30_000,
  private val hostCooldownMillis: Long = 30_000,
  private val graceMillis: Long = 1_000,
  private val deadlineMillis: Long = 5_000,
) {
  @Volatile private var lastRaceMillis: Long? = null

  private val racing = AtomicBoolean(false)

  fun scheduleRace(host: String) {
    // Only a request about the current primary counts, so a request for a host already demoted is
    // ignored.
    if (pool.hostCount() < 2 || pool.orderedHosts().firstOrNull() != host) {
      return
    }
    val now = nowMillis()
    // The cached value is compared with now as a time: within hostCooldownMillis of it, no race
    // starts.
    val lastSuccess = pool.cachedLatency(host)
    if (lastSuccess != null && now - lastSuccess < hostCooldownMillis) {
      return
    }
    val last = lastRaceMillis
    if (last != null && now - last < raceIntervalMillis) {
      return
    }
    if (!racing.compareAndSet(false, true)) {
      return
    }
    // This is set before execute, so a rejected race still counts toward raceIntervalMillis, while
    // racing is reset.
    lastRaceMillis = now
    try {
      executor.execute { runAndRelease(this) }
    } catch (_: RuntimeException) {
      racing.set(false)
    }
  }

  // Probes all hosts in parallel. If the primary is not healthy, the first healthy host in pool
  // order is preferred; once any host answers, earlier hosts get up to graceMillis to catch up.
  private fun race() {
    val hosts = pool.orderedHosts()
    val primary = hosts.firstOrNull() ?: return
    val completion = ExecutorCompletionService<Pair<String, Boolean>>(executor)
    var submitted = 0
    for (host in hosts) {
      try {
        completion.submit(Callable { probeHost(host, this) })
        submitted++
      } catch (_: RuntimeException) {
        continue
      }
    }
    val results = HashMap<String, Boolean>()
    val deadline = nowMillis() + deadlineMillis
    var graceDeadline = Long.MAX_VALUE
    while (results.size < submitted) {
      val remaining = minOf(deadline, graceDeadline) - nowMillis()
      if (remaining <= 0) {
        break
      }
      val future =
        try {
          completion.poll(remaining, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
          Thread.currentThread().interrupt()
          return
        } ?: break
      val (host, ok) = future.get()
      results[host] = ok
      // A healthy primary ends the race and leaves the pool unchanged.
      if (results[primary] == true) {
        return
      }
      // Example with hosts [A, B, C]: C answers true first while A and B are pending, so the grace
      // period starts. If B then answers true, fastest becomes B and before is [A]. If A answers
      // false, everything before B has failed, so the loop stops; otherwise it waits until the
      // grace period ends.
      val fastest = hosts.firstOrNull { results[it] == true } ?: continue
      val before = hosts.takeWhile { it != fastest }
      if (before.isEmpty()) {
        break
      }
      if (before.all { results[it] == false }) {
        break
      }
      if (graceDeadline == Long.MAX_VALUE) {
        graceDeadline = nowMillis() + graceMillis
      }
    }
    if (results[primary] == true) {
      return
    }
    val winner = hosts.firstOrNull { results[it] == true } ?: return
    // If the pool order changed during the race, the result is discarded.
    if (pool.orderedHosts().firstOrNull() != primary) {
      return
    }
    pool.preferHost(winner)
  }

  companion object {
    /**
     * Up to eight threads with no queue and the default abort policy, so submissions beyond that
     * throw. race catches those and skips the hosts.
     */
    private val raceExecutor =
      ThreadPoolExecutor(
        0,
        8,
        30,
        TimeUnit.SECONDS,
        SynchronousQueue<Runnable>(),
        ::newDaemonThread,
      )

    private fun monotonicNowMillis(): Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime())

    private fun newDaemonThread(runnable: Runnable): Thread =
      Thread(runnable, "xfdm-endpoint-race").apply { isDaemon = true }

    private fun runAndRelease(race: EndpointRace) {
      try {
        race.race()
      } finally {
        race.racing.set(false)
      }
    }

    private fun probeHost(host: String, race: EndpointRace) =
      host to runCatching { race.probe(host) }.getOrDefault(false)
  }
}
