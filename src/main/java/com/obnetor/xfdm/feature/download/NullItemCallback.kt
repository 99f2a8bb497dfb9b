/*
 * Callback that ignores its argument and always returns null.
 */
package com.obnetor.xfdm.feature.download

internal object NullItemCallback : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? = null
}
