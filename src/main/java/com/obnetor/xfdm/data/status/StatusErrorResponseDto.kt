package com.obnetor.xfdm.data.status

import kotlinx.serialization.Serializable

/** status host 错误响应 DTO。 */
@Serializable
data class StatusErrorResponseDto(
    val error: String = "",
)
