/*
 * Problem seriousness levels, from Info lowest to Fatal highest, without wire names.
 */
package com.obnetor.xfdm.core.observability

/**
 * 异常等级
 */
enum class ProblemSeverity {
    Info,
    Warning,
    Error,
    Fatal,
}
