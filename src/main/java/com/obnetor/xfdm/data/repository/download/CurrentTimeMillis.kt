/*
 * Supplies the current wall-clock time in milliseconds as a function value.
 */
package com.obnetor.xfdm.data.repository.download

private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
