/*
 * Categories an ad failure can be classified under, as plain enum constants.
 */
package com.obnetor.xfdm.domain.model.ad

enum class AdFailureCategory {
    InvalidConfiguration,
    InvalidRequest,
    Initialization,
    Network,
    Sdk,
    EntitlementPersistence,
    Unknown,
}
