package app.payment

import com.obnetor.xfdm.domain.model.payment.MembershipSyncFailureReason

/**
 * What a lifecycle entry did with the pending payment record of the signed-in account.
 */
sealed interface LifecycleOutcome {
    /** No record, another account's record, or still in cooldown. */
    data object Ignored : LifecycleOutcome

    data class Errored(val message: String) : LifecycleOutcome

    data class Pending(val order: CheckoutOrder) : LifecycleOutcome

    /** The order ended without payment; the record is dropped. */
    data class Stale(val order: CheckoutOrder) : LifecycleOutcome

    data class Synced(val membership: MembershipSnapshot) : LifecycleOutcome

    data class Failed(val reason: MembershipSyncFailureReason) : LifecycleOutcome

    data object Unchanged : LifecycleOutcome
}
