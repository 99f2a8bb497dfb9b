/*
 * Kinds of WeChat binding operation the profile feature can request.
 */
package com.obnetor.xfdm.feature.profile

enum class WechatBindingAction {
    IssueChallenge,
    UpdateEnabled,
    UpdatePreference,
    Unbind
}
