/*
 * Same as a constant-null function: any non-null input yields null.
 */
package com.obnetor.xfdm.feature.search

private object NullSuggestionMapper : (Any) -> Nothing? {
    override fun invoke(input: Any): Nothing? = null
}
