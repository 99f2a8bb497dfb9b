package trace.atomic

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/**
 * 可选轻量 trace 的 Int 值字段。
 *
 * trace 关闭时只保留本地 volatile 读写，
 * trace 开启时记录 `set(value)`。
 *
 * @property trace 该字段使用的 trace 实例，[Trace.NoopTrace.NOOP] 表示无 trace。
 */
class TracedInt(
    initial: Int,
    private val trace: Trace,
) {
    @Volatile
    private var b = initial

    /**
     * 当前字段值。
     */
    val value: Int
        get() = b

    /**
     * 设置当前字段值，并在启用 trace 时记录 `set(value)`。
     */
    fun setValue(value: Int) {
        b = value
        // The volatile write happens before the event is recorded; the NOOP identity check avoids
        // building the set string when tracing is off.
        if (trace !== Trace.NoopTrace.NOOP) {
            trace.trace("set($value)")
        }
    }

    override fun toString(): String = value.toString()

    private companion object {
        private val VALUE_UPDATER = AtomicIntegerFieldUpdater.newUpdater(
            TracedInt::class.java,
            "b",
        )
    }
}
