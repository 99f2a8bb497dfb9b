/*
 * Writes each emitted membership status into the membershipStatus field of the UI state through an
 * atomic update, leaving every other field as it was.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.domain.model.user.MembershipStatus
import kotlinx.coroutines.flow.update

class MembershipCollector(private val model: PlayViewModel) : kotlinx.coroutines.flow.FlowCollector<MembershipStatus> {
    override suspend fun emit(value: MembershipStatus) = updateMembership(value)

    suspend fun updateMembership(status: MembershipStatus) { model._uiState.update { it.copy(membershipStatus = status) } }
}
