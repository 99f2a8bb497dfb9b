/*
 * Names the five detail actions that DetailActionError pairs with text.
 */
package com.obnetor.xfdm.feature.exam

internal enum class DetailAction { Withdraw, Revise, Visibility, ReplayNotice, SimilarNotice }
