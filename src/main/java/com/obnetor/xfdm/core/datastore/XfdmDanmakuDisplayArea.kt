/*
 * Danmaku display area settings keyed by stored strings; lookup matches exactly, so "Half" or null
 * both fall back to Full.
 */
package com.obnetor.xfdm.core.datastore

enum class XfdmDanmakuDisplayArea(val storedValue: String) {
    Quarter("quarter"),
    Half("half"),
    ThreeQuarters("three_quarters"),
    Full("full"),
    ;

    companion object {
        fun fromStoredValue(value: String?): XfdmDanmakuDisplayArea =
            entries.firstOrNull { it.storedValue == value } ?: Full
    }
}
