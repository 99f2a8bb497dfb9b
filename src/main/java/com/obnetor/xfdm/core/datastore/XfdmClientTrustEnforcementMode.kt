/*
 * Trust enforcement modes keyed by stored strings; null or unknown values give null, leaving
 * callers to choose a default.
 */
package com.obnetor.xfdm.core.datastore

enum class XfdmClientTrustEnforcementMode(val storedValue: String) {
    DeveloperCompatible("developer_compatible"),
    Strict("strict"),
    ;

    companion object {
        fun fromStoredValue(value: String?): XfdmClientTrustEnforcementMode? =
            entries.firstOrNull { it.storedValue == value }
    }
}
