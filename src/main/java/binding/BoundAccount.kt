package binding

import com.obnetor.xfdm.domain.model.wechat.WechatNotificationPreference
import java.util.UUID

/** The account's WeChat binding: push on or off, and the server notification types turned off. */
data class BoundAccount(
    val bindingId: UUID,
    val enabled: Boolean,
    val disabledTypes: Set<String>,
) {
    fun isPreferenceEnabled(preference: WechatNotificationPreference): Boolean =
        preference.relatedServerKeys.none { it in disabledTypes }

    /** The disabled types after turning [preference] on or off; all its related server keys move together. */
    fun withPreference(preference: WechatNotificationPreference, enabled: Boolean): Set<String> =
        if (enabled) disabledTypes - preference.relatedServerKeys else disabledTypes + preference.relatedServerKeys
}
