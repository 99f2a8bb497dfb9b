package trace.atomic

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/**
 * 可选轻量 trace 的 Boolean 状态位。
 *
 * trace 开启时记录 `set(value)`。
 *
 * @property trace 该状态位使用的 trace 实例，[Trace.NoopTrace.NOOP] 表示无 trace。
 */
class TracedFlag(
    initial: Boolean,
    private val trace: Trace,
) {
    /**
     * Identity check against the shared NOOP skips building the event string; any other Trace,
     * even a separate NoopTrace, is still called.
     */
    @Volatile
    private var b = if (initial) 1 else 0

    /**
     * 当前状态。
     */
    val isState: Boolean
        get() = b != 0

    /**
     * 设置当前状态位，并在启用 trace 时记录 `set(value)`。
     */
    fun setState(value: Boolean) {
        b = if (value) 1 else 0
        if (trace !== Trace.NoopTrace.NOOP) {
            trace.trace("set($value)")
        }
    }

    override fun toString(): String = isState.toString()

    private companion object {
        private val STATE_UPDATER = AtomicIntegerFieldUpdater.newUpdater(
            TracedFlag::class.java,
            "b",
        )
    }
}
