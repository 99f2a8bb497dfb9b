package trace.atomic

/**
 * 同步状态 trace sink。
 *
 * 该 trace 记录状态事件，例如 `CAS(expect, update)`、`set(value)`。
 */
abstract class Trace {
    /**
     * 记录一个同步状态事件。
     */
    open fun trace(event: Any) {
    }

    /**
     * no-op trace 实现。
     */
    class NoopTrace : Trace() {
        /**
         * Shared instance; traced types compare against it by identity.
         */
        companion object {
            val NOOP = NoopTrace()
        }
    }
}
