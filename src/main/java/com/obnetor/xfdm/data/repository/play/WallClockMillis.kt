/*
 * Supplies the current epoch milliseconds as a function object that can serve as a clock.
 */
package com.obnetor.xfdm.data.repository.play

internal object WallClockMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
