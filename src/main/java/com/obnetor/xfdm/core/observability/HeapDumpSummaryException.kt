/*
 * Unchecked exception that carries only a message string.
 */
package com.obnetor.xfdm.core.observability

class HeapDumpSummaryException(message: String) : RuntimeException(message)
