package com.obnetor.xfdm.feature.profile

/** The button colour roles of the WeChat binding page (see wechatButtonColors). */
internal enum class WechatButtonTone {
    Primary,
    Secondary,
    Danger,
    Text,
}
