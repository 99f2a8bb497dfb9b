/*
 * Function object that ignores its argument and always returns null.
 */
package com.obnetor.xfdm.feature.download

private object DiscardingHandler : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") discarded: Any?): Any? = null
}
