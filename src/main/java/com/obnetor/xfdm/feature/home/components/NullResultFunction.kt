/*
 * Single-argument function that ignores its input and always returns null.
 */
package com.obnetor.xfdm.feature.home.components

object NullResultFunction : kotlin.jvm.functions.Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
