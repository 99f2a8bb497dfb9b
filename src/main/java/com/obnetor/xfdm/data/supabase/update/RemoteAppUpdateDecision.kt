/*
 * The four decisions AppUpdateResponseParser maps from the response's decision string.
 */
package com.obnetor.xfdm.data.supabase.update

enum class RemoteAppUpdateDecision {
    None,
    Optional,
    Required,
    Blocked,
}
