/*
 * Stateless function that ignores its non-null input and always returns null.
 */
package com.obnetor.xfdm.feature.search

private object NullMapper : (Any) -> Nothing? {
    override fun invoke(input: Any): Nothing? = null
}
