/*
 * Pairs the DetailAction that failed with its error text.
 */
package com.obnetor.xfdm.feature.exam

internal data class DetailActionError(val action: DetailAction, val text: String)
