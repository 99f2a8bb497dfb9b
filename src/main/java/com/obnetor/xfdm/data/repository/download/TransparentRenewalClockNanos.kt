/*
 * Supplies System.nanoTime() as a monotonic clock for measuring elapsed time.
 */
package com.obnetor.xfdm.data.repository.download

internal object TransparentRenewalClockNanos : () -> Long {
    override fun invoke(): Long = System.nanoTime()
}
