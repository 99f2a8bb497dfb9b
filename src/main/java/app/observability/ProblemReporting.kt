/*
 * Provides extension functions that decide whether a failure becomes a breadcrumb or a reported
 * problem. reportFailure tests the cause in a fixed order. Cancellation is dropped, while timeout
 * or connect failures, retryable causes and auth failures each become a breadcrumb with their own
 * state and context. Only the remaining causes go to report as an AppProblem built from the
 * caller's code, severity, recovery and context. reportUnknownRemoteCode reports a problem with
 * code UnknownRemoteCode, and only when the code is not blank.
 */
package app.observability

import app.network.ExceptionClassifier
import app.remote.findStatusCode
import app.remote.hasRetryableCause
import com.obnetor.xfdm.core.observability.AppProblem
import com.obnetor.xfdm.core.observability.ProblemBreadcrumb
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import java.util.concurrent.CancellationException

/**
 * 记录一条面包屑。
 */
fun ProblemReporter.report(
	feature: ProblemFeature, operation: ProblemOperation,
	state: String = "cache_fallback", context: ProblemContext = ProblemContext.EMPTY,
) = addBreadcrumb(
	ProblemBreadcrumb(
		feature = feature, operation = operation,
		state = state, context = context
	)
)

/**
 * 上报失败：取消忽略；网络、服务端不可用与会话被拒只记面包屑；其余作为问题上报。
 */
fun ProblemReporter.reportFailure(
	feature: ProblemFeature, operation: ProblemOperation,
	cause: Throwable, code: ProblemCode = ProblemCode.LocalAndRemoteFailed,
	severity: ProblemSeverity = ProblemSeverity.Error, context: ProblemContext = ProblemContext.EMPTY,
	networkState: String = "expected_network", recovery: ProblemRecovery = ProblemRecovery.TerminalFailure,
) {
	// The first matching branch wins, so a cause that is both a timeout and retryable is recorded
	// only once, with networkState. The caller's context is used only in the final branch.
	when {
		// Kotlin's CancellationException is a typealias of this JVM class, so coroutine
		// cancellation is ignored here as well.
		cause is CancellationException -> Unit
		ExceptionClassifier.isTimeoutOrConnect(cause) -> addBreadcrumb(
			ProblemBreadcrumb(
				feature = feature, operation = operation,
				state = networkState,
				context = ProblemContext.of(
					ProblemContextKey.ErrorType to cause::class.java.simpleName,
					ProblemContextKey.NetworkClass to "timeout_or_connect",
				)
			)
		)
		// findStatusCode fills the HttpStatus entry. NetworkClass is fixed to server_5xx whatever
		// that status turns out to be.
		cause.hasRetryableCause() -> addBreadcrumb(
			ProblemBreadcrumb(
				feature = feature, operation = operation,
				state = "server_unavailable",
				context = ProblemContext.of(
					ProblemContextKey.ErrorType to cause::class.java.simpleName,
					ProblemContextKey.NetworkClass to "server_5xx",
					ProblemContextKey.HttpStatus to cause.findStatusCode(),
				)
			)
		)
		// This branch is reached only when neither the timeout nor the retryable test matched.
		ExceptionClassifier.isAuthFailure(cause) -> addBreadcrumb(
			ProblemBreadcrumb(
				feature = feature, operation = operation,
				state = "session_rejected",
				context = ProblemContext.of(
					ProblemContextKey.ErrorType to cause::class.java.simpleName,
					ProblemContextKey.HttpStatus to cause.findStatusCode(),
				)
			)
		)
		else -> report(
			problem = AppProblem(
				feature = feature, operation = operation,
				code = code, severity = severity,
				recovery = recovery, context = context
			),
			cause = cause
		)
	}
}

/**
 * 上报未知的远端错误码；空白错误码忽略。
 */
fun ProblemReporter.reportUnknownRemoteCode(
	feature: ProblemFeature, operation: ProblemOperation,
	errorCode: String?, cause: Throwable? = null,
	severity: ProblemSeverity = ProblemSeverity.Warning,
) {
	// Trimming comes first, so null and whitespace-only codes both become empty and are ignored.
	// For example, " E42 " is stored as "E42".
	val normalized = errorCode?.trim().orEmpty()
	if (normalized.isEmpty()) return
	// Recovery is always TerminalFailure for unknown codes.
	report(
		problem = AppProblem(
			feature = feature, operation = operation,
			code = ProblemCode.UnknownRemoteCode, severity = severity,
			recovery = ProblemRecovery.TerminalFailure,
			context = ProblemContext.of(ProblemContextKey.ErrorCode to normalized)
		),
		cause = cause
	)
}
