package com.obnetor.xfdm.domain.usecase.user

import app.session.UserSessionState
import com.obnetor.xfdm.domain.repository.LibrarySearchRepository
import kotlinx.coroutines.flow.map

class ObserveSessionUseCase(private val repository: LibrarySearchRepository) {
    /**
     * The signed-in user, or null in every other session state; no caching here.
     */
    fun observeSession() = repository.observeRecent().map { (it as? UserSessionState.SignedIn)?.profile }
}
