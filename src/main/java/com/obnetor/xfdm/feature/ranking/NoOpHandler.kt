/*
 * A singleton function that ignores its argument and always returns null.
 */
package com.obnetor.xfdm.feature.ranking

object NoOpHandler : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
