/*
 * Three freshness levels for data: live, stale, or not known.
 */
package com.obnetor.xfdm.domain.model.status

enum class DataFreshness {
    LIVE,
    STALE,
    UNKNOWN
}
