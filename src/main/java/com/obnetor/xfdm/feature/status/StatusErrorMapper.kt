/*
 * Maps throwables from the status use cases to UI errors: a typed error for incident detail and a
 * message string for the main screen.
 */
package com.obnetor.xfdm.feature.status

import com.obnetor.xfdm.domain.model.status.StatusError
import com.obnetor.xfdm.domain.model.status.StatusException

object StatusErrorMapper {
    fun toIncidentDetailError(throwable: Throwable?): IncidentDetailError {
        // A throwable that is not a StatusException, or null, yields a null error and falls to the
        // else branch.
        return when ((throwable as? StatusException)?.error) {
            StatusError.NotFound -> IncidentDetailError.NotFound
            StatusError.Unavailable -> IncidentDetailError.UpstreamUnavailable
            StatusError.Network -> IncidentDetailError.Network
            else -> IncidentDetailError.UpstreamUnavailable
        }
    }

    fun toErrorMessage(throwable: Throwable?): String {
        // Only network errors get their own message; every other case, null included, gets the
        // general failure text.
        return when ((throwable as? StatusException)?.error) {
            StatusError.Network -> "无法连接网络"
            else -> "服务状态加载失败"
        }
    }
}
