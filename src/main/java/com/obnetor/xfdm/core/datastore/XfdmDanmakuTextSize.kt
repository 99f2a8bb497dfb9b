/*
 * Five danmaku text sizes keyed by stored strings; lookup is exact and case-sensitive, so null or
 * "XL" falls back to Normal.
 */
package com.obnetor.xfdm.core.datastore

enum class XfdmDanmakuTextSize(val storedValue: String) {
    Tiny("tiny"),
    Small("small"),
    Normal("normal"),
    Large("large"),
    ExtraLarge("extra_large"),
    ;

    companion object {
        fun fromStoredValue(value: String?): XfdmDanmakuTextSize =
            entries.firstOrNull { it.storedValue == value } ?: Normal
    }
}
