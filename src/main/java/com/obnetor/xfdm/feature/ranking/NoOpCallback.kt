/*
 * A callback that ignores its argument and always returns null.
 */
package com.obnetor.xfdm.feature.ranking

internal val NoOpCallback: (Any?) -> Nothing? = { null }
