/*
 * Maps a build channel string, or a stored user choice, to the domain update channel; a stored
 * choice always wins over the build channel.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.domain.model.update.AppUpdateChannel

/** 根据构建渠道解析应用更新渠道 */
internal fun parseBuildChannel(buildChannel: String): AppUpdateChannel =
    when (buildChannel.trim().lowercase()) {
        "release",
        "special",
        -> AppUpdateChannel.Stable
        "beta" -> AppUpdateChannel.Beta
        else -> error("Unsupported xfdm build channel: $buildChannel")
    }

/** 用户未选择渠道时回退到构建渠道 */
internal fun toUpdateChannel(
    buildChannel: String,
    channel: XfdmAppUpdateChannel?,
): AppUpdateChannel =
    if (channel == null) {
        // With no stored choice the build string decides after trimming and lowercasing, so " Beta
        // " becomes Beta, while an unknown value such as "debug" throws.
        parseBuildChannel(buildChannel)
    } else {
        when (channel) {
            XfdmAppUpdateChannel.Stable -> AppUpdateChannel.Stable
            XfdmAppUpdateChannel.Beta -> AppUpdateChannel.Beta
        }
    }
