package binding

import java.util.UUID

/** The WeChat binding page's view of the session, read from auth. */
sealed interface BindingScreenState {
    data object Loading : BindingScreenState

    data object SignedOut : BindingScreenState

    /** The session could not be read; [message] is shown instead of the binding. */
    data class Bound(val message: String) : BindingScreenState

    /** Signed in as [userId]; the binding itself is loaded separately. */
    data class Unbound(val userId: UUID) : BindingScreenState
}
