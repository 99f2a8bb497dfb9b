/*
 * A generic stream of T with a separate refresh trigger.
 */
package com.obnetor.xfdm.domain.repository

import kotlinx.coroutines.flow.Flow

interface ObservableListRepository<T> {
    fun observeItems(): Flow<T>

    /**
     * refresh does not suspend.
     */
    fun refresh()
}
