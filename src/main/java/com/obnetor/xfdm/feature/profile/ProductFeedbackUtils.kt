package com.obnetor.xfdm.feature.profile

import com.obnetor.xfdm.domain.model.feedback.ProductFeedbackErrorCode

object ProductFeedbackUtils {
    fun errorMessage(code: ProductFeedbackErrorCode): String = when (code) {
        ProductFeedbackErrorCode.Unauthorized -> "请先登录"
        ProductFeedbackErrorCode.QueryTooShort -> "描述太短"
        ProductFeedbackErrorCode.InvalidRequest -> "提交内容有误"
        ProductFeedbackErrorCode.RateLimited -> "操作太频繁，请稍后再试"
        ProductFeedbackErrorCode.Banned -> "暂时无法提交反馈"
        ProductFeedbackErrorCode.OpenSlotLimit -> "未处理的反馈太多，请等待处理后再提交"
        ProductFeedbackErrorCode.RetryableConflict -> "请稍后重试"
        ProductFeedbackErrorCode.NotFound -> "反馈不存在"
        ProductFeedbackErrorCode.AlreadySupported -> "已经点过有同感"
        ProductFeedbackErrorCode.Unknown -> "操作失败，请稍后重试"
    }
}
