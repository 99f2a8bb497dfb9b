/*
 * Reports a null content type for any in-range index; other indexes throw.
 */
package com.obnetor.xfdm.feature.detail

class NullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
