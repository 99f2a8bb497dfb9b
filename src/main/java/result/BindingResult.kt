/*
 * Holds either a value or a WeChat binding failure reason; Failure, typed Nothing, fits every
 * BindingResult<T> because T is declared out.
 */
package result

import com.obnetor.xfdm.domain.model.wechat.WechatBindingFailureReason

sealed interface BindingResult<out T> {
    data class Success<T>(val value: T) : BindingResult<T>

    data class Failure(val reason: WechatBindingFailureReason) : BindingResult<Nothing>
}
