package trace.atomic

import java.util.concurrent.atomic.AtomicLongFieldUpdater

/**
 * 可选轻量 trace 的 Long 值字段。
 *
 * 保留底层 CAS，并把已发生的 CAS/set 记录到 trace。
 *
 * @property trace 该字段使用的 trace 实例，[Trace.NoopTrace.NOOP] 表示无 trace。
 */
class TracedLong(
    initial: Long,
    private val trace: Trace,
) {
    @Volatile
    private var b = initial

    /**
     * 比较并替换当前字段值。成功时记录 `CAS(expect, update)`。
     */
    fun compareAndSet(expect: Long, update: Long): Boolean {
        // The updater finds field b by name, so b must stay a volatile Long named b.
        val result = VALUE_UPDATER.compareAndSet(this, expect, update)
        // Only a successful CAS is recorded; failed attempts leave no trace event.
        if (result) {
            if (trace !== Trace.NoopTrace.NOOP) {
                trace.trace("CAS($expect, $update)")
            }
        }
        return result
    }

    /**
     * 当前字段值。
     */
    val value: Long
        get() = b

    /**
     * 设置当前字段值，并在启用 trace 时记录 `set(value)`。
     */
    fun setValue(value: Long) {
        b = value
        if (trace !== Trace.NoopTrace.NOOP) {
            trace.trace("set($value)")
        }
    }

    override fun toString(): String = value.toString()

    private companion object {
        private val VALUE_UPDATER = AtomicLongFieldUpdater.newUpdater(
            TracedLong::class.java,
            "b",
        )
    }
}
