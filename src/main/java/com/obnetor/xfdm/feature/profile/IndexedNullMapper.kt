/*
 * Index function that yields null for every valid index.
 */
package com.obnetor.xfdm.feature.profile

private class IndexedNullMapper(private val items: List<Any?>) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        // The lookup still throws for an out-of-range index.
        items[index]
        return null
    }
}
