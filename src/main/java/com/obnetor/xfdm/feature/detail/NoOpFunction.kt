/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.obnetor.xfdm.feature.detail

object NoOpFunction : (Any?) -> Void? {
    override fun invoke(value: Any?): Void? = null
}
