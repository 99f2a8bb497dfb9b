/*
 * Returns transform(items[index]), and an index outside items throws IndexOutOfBoundsException.
 */
package com.obnetor.xfdm.feature.download

internal class ListItemIndexMapperAlt(
	private val transform: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = transform(items[index])
}
