/*
 * Adapts any flow by converting each emitted value with toUser(), and a null value stays null.
 */
package com.obnetor.xfdm.data.repository.user

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedUserFlow<T>(private val flow: Flow<T>) : Flow<User?> {
    override suspend fun collect(collector: FlowCollector<User?>) {
        flow.collect { session -> collector.emit(session?.toUser()) }
    }
}
