/*
 * Validates a remote Android ad config against the requesting client and turns it into a runtime
 * config with Duration values. Top-level checks run first, then each recognised SDK placement is
 * validated and mapped. Any failed check throws InvalidAdRuntimeConfigException, so one bad
 * placement rejects the whole config instead of being skipped.
 */
package com.obnetor.xfdm.data.repository.ad

import dravovex.AdFullscreenPolicy
import dravovex.AdPlacementRuntimeConfig
import dravovex.AndroidAdRuntimeConfig
import com.obnetor.xfdm.data.supabase.ad.AndroidAdConfigRequest
import com.obnetor.xfdm.data.supabase.ad.RemoteAdPlacementConfig
import com.obnetor.xfdm.data.supabase.ad.RemoteAndroidAdConfig
import com.obnetor.xfdm.domain.model.ad.AdDelivery
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import java.time.Duration

internal object AdConfigMapper {
    /**
     * A vendor must start with a lowercase letter and be 1 to 64 characters long, using only
     * lowercase letters, digits, underscores or hyphens.
     */
    private val VENDOR_PATTERN = Regex("^[a-z][a-z0-9_-]{0,63}$")

    fun toAdRuntimeConfig(
        config: RemoteAndroidAdConfig,
        request: AndroidAdConfigRequest,
    ): AndroidAdRuntimeConfig = toRuntimeConfig(config, request)

    private fun toRuntimeConfig(
        config: RemoteAndroidAdConfig,
        request: AndroidAdConfigRequest,
    ): AndroidAdRuntimeConfig {
        // The config must use schema 1 and must match the requesting client's platform, channel
        // and version code exactly.
        ensure(config.schemaVersion == 1, "unsupported schema")
        ensure(config.platform == request.platform, "platform mismatch")
        ensure(config.channel == request.channel, "channel mismatch")
        ensure(config.versionCode == request.versionCode, "version mismatch")
        // Accepts 0 through 86,400 seconds, which is one day inclusive; for example, 3600 becomes
        // a one-hour Duration below.
        ensure(
            config.fullscreenPolicy.globalCooldownSeconds >= 0 &&
                config.fullscreenPolicy.globalCooldownSeconds < 86_401,
            "invalid global cooldown",
        )
        ensure(config.fullscreenPolicy.dailyCap in 0..100, "invalid global daily cap")

        // Keys that are unknown, or that are not SDK placements, are dropped silently, but a
        // recognised SDK placement that fails validation throws.
        val placements = config.placements.mapNotNull { entry ->
            AdPlacementCode.fromKey(entry.key)
                ?.takeIf(AdPlacementCode::isSdkPlacement)
                ?.let { code -> code to toPlacementConfig(entry.value, code) }
        }.toMap()
        // A disabled config may have no placements; an enabled config with none is rejected.
        ensure(!config.adsEnabled || placements.isNotEmpty(), "enabled config has no placements")

        return AndroidAdRuntimeConfig(
            adsEnabled = config.adsEnabled,
            placements = placements,
            fullscreenPolicy = AdFullscreenPolicy(
                globalCooldown = Duration.ofSeconds(config.fullscreenPolicy.globalCooldownSeconds.toLong()),
                dailyCap = config.fullscreenPolicy.dailyCap,
            ),
            schemaVersion = config.schemaVersion,
            channel = config.channel,
            versionCode = config.versionCode,
        )
    }

    private fun toPlacementConfig(
        remote: RemoteAdPlacementConfig,
        code: AdPlacementCode,
    ): AdPlacementRuntimeConfig {
        ensure(VENDOR_PATTERN.matches(remote.vendor), "invalid vendor")
        ensure(remote.cooldownSeconds in 0..86_400, "invalid cooldown")
        ensure(remote.sessionCap in 0..10, "invalid session cap")
        // A null daily cap is accepted and passed through unchanged.
        ensure(remote.dailyCap == null || remote.dailyCap in 0..100, "invalid daily cap")
        ensure(remote.loadTimeoutSeconds in 1..60, "invalid load timeout")

        val rewardDuration = when (code.delivery) {
            AdDelivery.SdkRewarded -> {
                ensure(remote.format == "rewarded", "rewarded format mismatch")
                ensure(
                    remote.rewardKind == "interstitial_and_playback_ad_free" && remote.rewardUnit == "hour",
                    "invalid reward contract",
                )
                // With rewardValue 6, the reward duration is six hours; after this check,
                // requireNotNull cannot fail.
                ensure(remote.rewardValue != null && remote.rewardValue in 1..24, "invalid reward duration")
                Duration.ofHours(requireNotNull(remote.rewardValue).toLong())
            }
            AdDelivery.SdkInterstitial -> {
                ensure(remote.format == "interstitial", "interstitial format mismatch")
                // An interstitial must carry no reward fields at all.
                ensure(
                    remote.rewardKind == null &&
                        remote.rewardValue == null &&
                        remote.rewardUnit == null,
                    "unexpected interstitial reward",
                )
                null
            }
            // This throws IllegalStateException, not InvalidAdRuntimeConfigException, so a caller
            // that catches only the latter would not see it.
            AdDelivery.OperationalMaterial -> error("operational material is not SDK config")
        }
        return AdPlacementRuntimeConfig(
            enabled = remote.enabled,
            rewardDuration = rewardDuration,
            loadTimeout = Duration.ofSeconds(remote.loadTimeoutSeconds.toLong()),
            cooldown = Duration.ofSeconds(remote.cooldownSeconds.toLong()),
            sessionCap = remote.sessionCap,
            dailyCap = remote.dailyCap,
        )
    }

    /**
     * Every validation failure in this mapper passes through here with a short reason string.
     */
    private fun ensure(condition: Boolean, message: String) {
        if (!condition) throw InvalidAdRuntimeConfigException(message)
    }
}
