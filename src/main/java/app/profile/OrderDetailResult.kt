/*
 * An order's detail, or a failure's code and message.
 */
package app.profile

sealed interface OrderDetailResult {
    data class Success(val order: ProfileOrder) : OrderDetailResult

    data class Failure(val code: String, val message: String) : OrderDetailResult
}
