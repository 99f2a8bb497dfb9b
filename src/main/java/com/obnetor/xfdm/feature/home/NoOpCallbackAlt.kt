/*
 * Behaves exactly like NoOpCallback: ignores its argument and always returns null.
 */
package com.obnetor.xfdm.feature.home

object NoOpCallbackAlt : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
