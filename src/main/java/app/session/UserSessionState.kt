/*
 * Holds the session states: loading, signed out, signed in with optional offline flag and notice,
 * or an error.
 */
package app.session

import com.obnetor.xfdm.domain.model.user.UserSessionErrorKind

/** 登录档案域状态。 */
sealed interface UserSessionState {
    data object Loading : UserSessionState

    data object SignedOut : UserSessionState

    /**
     * 已登录。[isOffline] 表示当前处于离线模式，[notice] 为提示文案（null = 无）。
     */
    data class SignedIn(
        val profile: UserProfile,
        val isOffline: Boolean = false,
        val notice: String? = null,
    ) : UserSessionState

    /**
     * Only message is required, because kind and causeType have defaults.
     */
    data class Error(
        val message: String,
        val kind: UserSessionErrorKind = UserSessionErrorKind.Unknown,
        val causeType: String? = null,
    ) : UserSessionState
}
