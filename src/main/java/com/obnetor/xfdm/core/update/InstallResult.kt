/*
 * An install status: either plain success, or a failure that carries a numeric code and a message.
 */
package com.obnetor.xfdm.core.update

sealed interface InstallResult {

    data object Success : InstallResult

    data class Failure(val code: Int, val message: String) : InstallResult
}
