/*
 * Describes how a problem ended; each outcome has a snake_case wireName for reporting.
 */
package com.obnetor.xfdm.core.observability

/**
 * 成功与失败后的恢复
 */
enum class ProblemRecovery(val wireName: String) {
    None("none"),
    RetrySucceeded("retry_succeeded"),
    FallbackSucceeded("fallback_succeeded"),
    Degraded("degraded"),
    TerminalFailure("terminal_failure"),
}
