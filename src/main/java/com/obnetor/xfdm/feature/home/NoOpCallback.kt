/*
 * Accepts any argument, including null, and always returns null without side effects.
 */
package com.obnetor.xfdm.feature.home

object NoOpCallback : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
