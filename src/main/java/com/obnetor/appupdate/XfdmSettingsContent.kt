/*
 * Enumerates the four settings views, with Root declared first.
 */
package com.obnetor.appupdate

internal enum class XfdmSettingsContent {
    Root,
    Operation,
    About,
    WechatBinding
}
