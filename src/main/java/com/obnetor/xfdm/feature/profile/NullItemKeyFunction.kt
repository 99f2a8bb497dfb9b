/*
 * Function object that returns null for any input, including null.
 */
package com.obnetor.xfdm.feature.profile

private object NullItemKeyFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
