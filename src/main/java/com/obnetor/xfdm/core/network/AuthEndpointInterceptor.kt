/*
 * Rewrites each request aimed at a pool host so it goes to each pool host in turn, returning the
 * first response and promoting that host. An IOException rotates the pool past that host and tries
 * the next one. While a host is being tried, a task on one shared daemon watchdog thread asks the
 * race to probe alternatives if no answer arrives within raceDelayMillis. The task is cancelled as
 * soon as the attempt ends.
 */
package com.obnetor.xfdm.core.network

import java.io.IOException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

internal class AuthEndpointInterceptor(
  private val pool: SupabaseHostPool,
  private val race: EndpointRace? = null,
  private val raceDelayMillis: Long = 2_500,
  private val watchdog: ScheduledExecutorService = watchdogExecutor,
  private val nowMillis: () -> Long = { monotonicNowMillis() },
) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    if (!pool.containsHost(request.url.host)) {
      return chain.proceed(request)
    }
    var lastError: IOException? = null
    for (host in pool.orderedHosts()) {
      val target = request.newBuilder().url(request.url.newBuilder().host(host).build()).build()
      val startMillis = nowMillis()
      // Starts a race if this host has not answered within raceDelayMillis.
      val watchdogTask =
        if (race != null && pool.hostCount() > 1)
          watchdog.schedule(Runnable { triggerRace(race, host) }, raceDelayMillis, TimeUnit.MILLISECONDS)
        else null
      try {
        val response = chain.proceed(target)
        pool.promoteHost(host)
        return response
      } catch (e: IOException) {
        // A cancelled call is not treated as a host failure, so it is rethrown without rotating.
        // If it had already waited past the delay, a race is still requested.
        if (chain.call().isCanceled()) {
          if (nowMillis() - startMillis >= raceDelayMillis) {
            race?.scheduleRace(host)
          }
          throw e
        }
        pool.rotateFrom(host)
        lastError = e
      } finally {
        watchdogTask?.cancel(false)
      }
    }
    // lastError stays null only when orderedHosts returned no hosts.
    throw lastError ?: IOException("no supabase endpoint configured")
  }

  companion object {
    private val watchdogExecutor =
      ScheduledThreadPoolExecutor(1, ::newWatchdogThread).apply { removeOnCancelPolicy = true }

    private fun monotonicNowMillis(): Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime())

    private fun triggerRace(race: EndpointRace, host: String) {
      race.scheduleRace(host)
    }

    private fun newWatchdogThread(runnable: Runnable): Thread =
      Thread(runnable, "xfdm-endpoint-watchdog").apply { isDaemon = true }
  }
}
