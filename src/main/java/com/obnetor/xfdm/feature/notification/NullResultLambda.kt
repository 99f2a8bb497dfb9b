/*
 * Function object that ignores its argument and always returns null.
 */
package com.obnetor.xfdm.feature.notification

object NullResultLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
