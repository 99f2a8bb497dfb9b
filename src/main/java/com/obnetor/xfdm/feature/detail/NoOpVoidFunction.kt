/*
 * A stateless singleton function that accepts any value, does nothing and returns null.
 */
package com.obnetor.xfdm.feature.detail

object NoOpVoidFunction : (Any?) -> Void? {
    override fun invoke(value: Any?): Void? = null
}
