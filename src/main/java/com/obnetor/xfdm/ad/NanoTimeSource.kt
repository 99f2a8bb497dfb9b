/*
 * Supplies System.nanoTime readings, suited to measuring elapsed intervals rather than wall-clock
 * time.
 */
package com.obnetor.xfdm.ad

internal object NanoTimeSource : () -> Long {
    override fun invoke(): Long = System.nanoTime()
}
