/*
 * A function object that ignores its argument and always returns null.
 */
package com.obnetor.xfdm.feature.discover

object CategoryNullFunctionL : (Any?) -> Nothing? {
    override fun invoke(_unused: Any?): Nothing? = null
}
