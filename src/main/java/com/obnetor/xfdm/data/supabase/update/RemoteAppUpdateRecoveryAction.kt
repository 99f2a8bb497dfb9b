/*
 * Recovery steps AppUpdateResponseParser maps from the response; unknown strings fail parsing.
 */
package com.obnetor.xfdm.data.supabase.update

enum class RemoteAppUpdateRecoveryAction {
    Update,
    ReinstallOfficial,
    ContactSupport,
}
