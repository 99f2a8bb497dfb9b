package com.obnetor.xfdm.core.datastore

/**
 * 导航栏样式。
 * @param storedValue 存储值。
 */
enum class XfdmNavigationBarStyle(
    val storedValue: String,
) {
    /**
     * These strings are persisted; renaming one makes saved values stop matching any entry.
     */
    Solid("solid"),
    Material("material"),
    LiquidGlass("liquid_glass");

    companion object {
        /**
         * 默认导航栏样式。
         */
        val Default = Material

        /**
         * 根据 datastore 存储值还原导航栏样式。
         * @param storedValue datastore 存储值。
         * @return 导航栏样式；若值非法则返回 null。
         */
        fun fromStoredValue(storedValue: String?): XfdmNavigationBarStyle? {
            // Returns null rather than Default for a null or unknown value, so the caller chooses
            // the fallback.
            return entries.firstOrNull { style -> style.storedValue == storedValue }
        }
    }
}
