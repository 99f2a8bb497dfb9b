/*
 * Passes through the repository's Boolean value stream as the observed ad status.
 */
package com.obnetor.xfdm.domain.usecase.ad

import com.obnetor.xfdm.domain.repository.ValueStreamSource

class AdStatusSource(private val repository: ValueStreamSource<Boolean>) {
    fun observeState() = repository.observeValues()
}
