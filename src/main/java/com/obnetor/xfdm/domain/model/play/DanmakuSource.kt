/*
 * Tells apart the app's own danmaku and danmaku from an external source.
 */
package com.obnetor.xfdm.domain.model.play

enum class DanmakuSource {
    /** 自有弹幕。 */
    Own,

    /** 外源弹幕。 */
    External,
}
