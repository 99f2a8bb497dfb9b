/*
 * Exposes singleton-component bindings to classes that Hilt does not construct. A player can then
 * fetch its cache, network, preference, authorization, download, session-tracking, observability
 * and diagnostics collaborators on demand. Dagger resolves each accessor by its return type, so
 * the method name has no effect on which binding is returned.
 */
package com.obnetor.xfdm.core.media.player

import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.media.auth.MediaAuthorizationCoordinator
import com.obnetor.xfdm.core.media.cache.CacheEventListener
import com.obnetor.xfdm.core.media.cache.MediaCacheIndex
import com.obnetor.xfdm.core.media.cache.MediaCacheMaintenanceCoordinator
import com.obnetor.xfdm.core.media.cache.MediaCacheSession
import com.obnetor.xfdm.core.media.cache.MediaCacheWriteGate
import com.obnetor.xfdm.core.media.cache.MediaSessionRegistry
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntime
import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementDebugOverrides
import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementDiagnosticsCollector
import com.obnetor.xfdm.core.media.route.PlaybackRouteDiagnosticsCollector
import com.obnetor.xfdm.core.observability.Observer
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.domain.usecase.play.PlaybackSessionTracker

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import okhttp3.OkHttpClient

/**
 * Only bindings visible from SingletonComponent can be requested here. A binding without a scope
 * still yields a new instance on each call.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
internal interface MediaPlayerEntryPoint {
  fun cachePolicy(): MediaSessionRegistry
  fun cacheStore(): MediaCacheSession
  fun mediaCache(): MediaCacheIndex
  fun httpClient(): OkHttpClient
  fun userPreferencesRepository(): UserPreferencesRepository
  fun authorizationCoordinator(): MediaAuthorizationCoordinator
  fun downloadManager(): MediaDownloadRuntime
  fun sessionTracker(): PlaybackSessionTracker
  fun analytics(): Observer
  fun observabilityHub(): ProblemReporter
  /**
   * VideoEnhancementFailureState and PlaybackFeedbackDiagnosticsCollector come from this package,
   * so they need no import.
   */
  fun enhancementFailureState(): VideoEnhancementFailureState
  fun cacheRegistry(): CacheEventListener
  fun cacheMetrics(): MediaCacheWriteGate
  fun cacheMaintenanceCoordinator(): MediaCacheMaintenanceCoordinator
  fun routeDiagnostics(): PlaybackRouteDiagnosticsCollector
  fun enhancementDiagnostics(): VideoEnhancementDiagnosticsCollector
  fun feedbackDiagnostics(): PlaybackFeedbackDiagnosticsCollector
  fun debugOverrides(): VideoEnhancementDebugOverrides
}
