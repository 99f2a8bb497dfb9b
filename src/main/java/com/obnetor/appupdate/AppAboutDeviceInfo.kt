/*
 * Holds brand, model and Android version, and formats them as a labelled multi-line summary.
 */
package com.obnetor.appupdate

internal data class AppAboutDeviceInfo(
    val brand: String = "",
    val model: String = "",
    val androidVersion: String = "",
    val deviceId: String? = null
) {
    fun summary(): String? {
        // A null or blank id yields no summary at all. Any other blank field prints the "未知"
        // (unknown) label instead.
        val id = deviceId?.takeIf { it.isNotBlank() } ?: return null
        return buildString {
            append("设备品牌：${brand.ifBlank { "未知" }}")
            append('\n')
            append("设备型号：${model.ifBlank { "未知" }}")
            append('\n')
            append("安卓版本：${androidVersion.ifBlank { "未知" }}")
            append('\n')
            append("设备 ID：$id")
        }
    }
}
