/*
 * Keeps per-channel sampling rates in two layers, fixed defaults and replaceable overrides, and
 * both pass through the same normalisation. update replaces the overrides, rateFor resolves one
 * channel, and getMergedRates shows the effective table with overrides winning on shared keys.
 */
package com.obnetor.xfdm.core.observability

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class SamplingConfig(
    defaults: Map<String, Double> = DEFAULT_RATES,
) {
    private val defaultRates = normalizeRates(defaults)
    private val overrideRates = ConcurrentHashMap<String, Double>()

    fun update(rates: Map<String, Double>) {
        val normalized = normalizeRates(rates)
        overrideRates.putAll(normalized)
        // putAll followed by retainAll replaces the whole override set, so channels missing from
        // the new map lose their override, and an empty map clears them all.
        overrideRates.keys.retainAll(normalized.keys)
    }

    fun rateFor(channel: String): Double {
        val normalized = channel.trim().lowercase(Locale.ROOT)
        // Lookup order is channel override, then channel default, then release override, then
        // release default, then 0.0. For example, with no overrides, "Nightly" becomes "nightly"
        // and falls back to release 0.2.
        return overrideRates[normalized]
            ?: defaultRates[normalized]
            ?: overrideRates["release"]
            ?: defaultRates["release"]
            ?: 0.0
    }

    fun getMergedRates(): Map<String, Double> = (defaultRates + overrideRates).toSortedMap()

    private fun normalizeRates(raw: Map<String, Double>): Map<String, Double> =
        buildMap {
            raw.forEach { (channel, rate) ->
                val normalizedChannel = channel.trim().lowercase(Locale.ROOT)
                // Keys that fail the pattern and NaN rates are dropped, and the rest are clamped,
                // so 1.5 becomes 1.0.
                if (CHANNEL_PATTERN.matches(normalizedChannel) && !rate.isNaN()) {
                    put(normalizedChannel, rate.coerceIn(0.0, 1.0))
                }
            }
        }

    companion object {
        val DEFAULT_RATES =
            mapOf(
                "beta" to 1.0,
                "release" to 0.2,
                "special" to 0.2,
            )
        private val CHANNEL_PATTERN = Regex("^[a-z][a-z0-9-]{0,31}$")
    }
}
