/*
 * Exposes the repository's connection stream as the observed ad state.
 */
package com.obnetor.xfdm.domain.usecase.ad

import com.obnetor.xfdm.domain.repository.ConnectionStateRepository

class AdStateSource(private val repository: ConnectionStateRepository) {
    fun observeState() = repository.observeConnection()
}
