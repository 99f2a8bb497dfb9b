/*
 * A single generic Flow of T with no refresh or write call.
 */
package com.obnetor.xfdm.domain.repository

import kotlinx.coroutines.flow.Flow

interface ValueStreamSource<T> {
    fun observeValues(): Flow<T>
}
