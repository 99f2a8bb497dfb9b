package com.obnetor.xfdm

import kotlinx.coroutines.flow.FlowCollector

// Forwards each upstream value to the downstream collector as a String.
private class StringMappingCollector(private val downstream: FlowCollector<String>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The cast throws ClassCastException for null or non-String values.
        downstream.emit(value as String)
    }
}
