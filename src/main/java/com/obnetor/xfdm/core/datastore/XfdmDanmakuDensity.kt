/*
 * Danmaku density levels keyed by stored strings; null or unknown values fall back to Normal, so
 * "heavy" gives Normal.
 */
package com.obnetor.xfdm.core.datastore

enum class XfdmDanmakuDensity(val storedValue: String) {
    Sparse("sparse"),
    Normal("normal"),
    Dense("dense"),
    ;

    companion object {
        fun fromStoredValue(value: String?): XfdmDanmakuDensity =
            entries.firstOrNull { it.storedValue == value } ?: Normal
    }
}
