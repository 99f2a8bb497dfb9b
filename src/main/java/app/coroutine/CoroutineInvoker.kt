/*
 * Starts a suspend block directly on the calling thread and turns the outcome into
 * COROUTINE_SUSPENDED, a plain value, or a thrown exception. invokeStrict and invokeLenient both
 * delegate to invokeWith. They differ only in whether a TimeoutCancellationException owned by the
 * same coroutine is rethrown. startCoroutine performs the same start for a top-level continuation
 * that is wrapped by CoroutineProbe, and it delivers every outcome into that continuation instead
 * of returning it. In invokeWith the steps run in order: start, then m0, then P0, and each step is
 * reached only when the previous one did not suspend.
 */
package app.coroutine

import probes.CoroutineProbe
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.DispatchException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.a2_2
import kotlinx.coroutines.b0_2
import kotlinx.coroutines.internal.j0_2
import kotlinx.coroutines.internal.y_2

object CoroutineInvoker {

	/**
	 * 在当前线程直接启动 [probe]；以异常完成时总是重新抛出。
	 */
	fun invokeStrict(coroutine: y_2, block: Any?, probe: suspend Any?.() -> Any?) =
		invokeWith(coroutine, strict = true, block, probe)

	/**
	 * 在当前线程直接启动 [probe]；本协程自身的超时异常不重新抛出。
	 */
	fun invokeLenient(coroutine: y_2, block: Any?, probe: suspend Any?.() -> Any?) =
		invokeWith(coroutine, strict = false, block, probe)

	/**
	 * 启动 [probe] 并尝试立即完成 [coroutine]；挂起时返回 [COROUTINE_SUSPENDED]。
	 */
	fun invokeWith(
		coroutine: y_2,
		strict: Boolean,
		block: Any?,
		probe: suspend Any?.() -> Any?,
	): Any? {
		//  ---  开始  ---  开始  ---  开始  ---
		val start: Any? = try {
			// Exceptions thrown by the block are caught rather than propagated, so they reach
			// coroutine.m0 as an input value just like a returned result.
			probe.startCoroutineUninterceptedOrReturn(block, coroutine)
		} catch (exception: DispatchException) {
			// failDispatch never returns, so a DispatchException itself never escapes; only its
			// cause is thrown.
			failDispatch(coroutine, exception)
		} catch (exception: Throwable) {
			// Any other throwable is wrapped in b0_2, and that wrapper becomes the value handed to
			// m0.
			b0_2(exception)
		}
		// When the block suspends, m0 and P0 are skipped and the caller sees suspension at once.
		if (start === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
		//  ---  运行  ---  运行  ---  运行  ---
		val run = coroutine.m0(start)
		// When m0 yields a2_2.b, P0 is not called. Otherwise, in lenient mode with this
		// coroutine's own timeout, start is returned, or its carried exception is rethrown.
		if (run === a2_2.b) return COROUTINE_SUSPENDED
		//  ---  完成  ---  完成  ---  完成  ---
		coroutine.P0()
		//  ---  错误  ---  错误  ---  错误  ---
		return when (run) {
			is b0_2 if (strict || isNotOwnTimeout(coroutine, run.a)) -> throw run.a
			is b0_2 -> when (start) {
				is b0_2 -> throw start.a
				else -> start
			}
			else -> a2_2.h(run)
		}
	}

	/**
	 * 以分发异常的原因完成协程，并抛出该原因。
	 */
	fun failDispatch(coroutine: y_2, exception: DispatchException): Nothing {
		// The coroutine is completed with the cause before the throw, so it is not left pending.
		coroutine.l0(b0_2(exception.cause))
		throw exception.cause
	}

	/**
	 * 异常不是本协程自身的超时。
	 */
	fun isNotOwnTimeout(coroutine: y_2, exception: Throwable): Boolean =
		exception !is TimeoutCancellationException || exception.coroutine !== coroutine

	/**
	 * 不经调度在当前线程启动 [probe]，结果或异常交给 [topLevel]。
	 */
	fun startCoroutine(probe: suspend Any?.() -> Any?, block: Any?, topLevel: Continuation<Any?>) {
		//  ---  包装  ---  包装  ---  包装  ---
		val wrapped = CoroutineProbe.probeCreated(topLevel)
		val start = try {
			val context = wrapped.context
			// The value returned by j0_2.i is kept so the finally block can pass it back to
			// j0_2.f, even when the start throws.
			val previous = j0_2.i(context, null)
			try {
				//  ---  调用  ---  调用  ---  调用  ---
				CoroutineProbe.probeResumed(wrapped)
				probe.startCoroutineUninterceptedOrReturn(block, wrapped)
			} finally {
				j0_2.f(context, previous)
			}
		} catch (exception: Throwable) {
			//  ---  失败  ---  失败  ---  失败  ---
			val resolved = (exception as? DispatchException)?.cause ?: exception
			// A DispatchException is unwrapped to its cause, as in failDispatch. The return after
			// resuming prevents a second resume below.
			wrapped.resumeWith(Result.failure(resolved))
			return
		}
		// On suspension nothing is resumed here, and completion arrives later through wrapped.
		if (start === COROUTINE_SUSPENDED) return
		//  ---  成功  ---  成功  ---  成功  ---
		wrapped.resumeWith(Result.success(start))
	}
}
