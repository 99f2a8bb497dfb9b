/*
 * A singleton function that ignores its argument and always returns null.
 */
package com.obnetor.xfdm.feature.discover

object NoOpNullLambda : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
