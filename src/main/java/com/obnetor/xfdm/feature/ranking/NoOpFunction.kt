/*
 * A function that ignores its argument and always returns null.
 */
package com.obnetor.xfdm.feature.ranking

internal val NoOpFunction: (Any?) -> Nothing? = { null }
