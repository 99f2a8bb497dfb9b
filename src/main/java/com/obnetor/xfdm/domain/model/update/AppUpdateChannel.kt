/*
 * Update release channels, each carrying the string sent as its rpcValue.
 */
package com.obnetor.xfdm.domain.model.update

enum class AppUpdateChannel(val rpcValue: String) { Stable("stable"), Beta("beta") }
