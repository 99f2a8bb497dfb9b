package com.obnetor.xfdm.domain.repository

import kotlinx.coroutines.flow.Flow

interface ConnectionStateRepository {
    /** Whether an ad may be presented now. */
    fun observeConnection(): Flow<Boolean>
}
