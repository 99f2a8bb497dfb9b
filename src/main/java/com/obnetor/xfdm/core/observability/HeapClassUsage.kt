/*
 * Holds one class's heap footprint: its instance count and total bytes.
 */
package com.obnetor.xfdm.core.observability

data class HeapClassUsage(
    val className: String,
    val instances: Long,
    val bytes: Long,
)
