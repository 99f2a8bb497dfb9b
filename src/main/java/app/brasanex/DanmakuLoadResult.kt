/*
 * Holds the loaded danmaku rows, with separate load statuses for the own and external sources.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.play.ExternalDanmakuLoadStatus
import com.obnetor.xfdm.domain.model.play.OwnDanmakuLoadStatus

data class DanmakuLoadResult(
    val rows: List<DanmakuRow>,
    val ownStatus: OwnDanmakuLoadStatus,
    val externalStatus: ExternalDanmakuLoadStatus,
)
