/*
 * Holds one volatile reference, changed by plain writes or by compare-and-set through a shared
 * field updater. Each write and each successful CAS is reported to the trace, unless that trace is
 * the NOOP instance.
 */
package trace.atomic

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * 可选轻量 trace 的引用值字段。
 *
 * 保留底层 CAS，并把已发生的 CAS/set 记录到 trace。
 *
 * @property trace 该字段使用的 trace 实例，[Trace.NoopTrace.NOOP] 表示无 trace。
 */
class TracedRef(
    initial: Any?,
    private val trace: Trace,
) {
    /**
     * The updater finds this field by the name b and needs it volatile, so renaming it breaks
     * class initialization.
     */
    @Volatile
    private var b = initial

    /**
     * 比较并替换当前字段值。成功时记录 `CAS(expect, update)`。
     */
    fun compareAndSet(expect: Any?, update: Any?): Boolean {
        // The comparison is by reference identity, not equals, and a failed CAS is not traced.
        val result = VALUE_UPDATER.compareAndSet(this, expect, update)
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
    val value: Any?
        get() = b

    /**
     * 设置当前字段值，并在启用 trace 时记录 `set(value)`。
     */
    fun setValue(value: Any?) {
        b = value
        if (trace !== Trace.NoopTrace.NOOP) {
            trace.trace("set($value)")
        }
    }

    override fun toString(): String = value.toString()

    private companion object {
        private val VALUE_UPDATER = AtomicReferenceFieldUpdater.newUpdater(
            TracedRef::class.java,
            Any::class.java,
            "b",
        ) as AtomicReferenceFieldUpdater<TracedRef, Any?>
    }
}
