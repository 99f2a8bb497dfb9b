package trace.atomic

/**
 * 创建无 trace 的布尔状态位。
 */
fun createFlag(value: Boolean): TracedFlag = createFlagTraced(value, Trace.NoopTrace.NOOP)

/**
 * 创建可选 trace 的布尔状态位。
 */
fun createFlagTraced(
    value: Boolean,
    trace: Trace,
): TracedFlag = TracedFlag(value, trace)

/**
 * 创建无 trace 的 int 值字段。
 */
fun createInt(value: Int): TracedInt = createIntTraced(value, Trace.NoopTrace.NOOP)

/**
 * 创建可选 trace 的 int 值字段。
 */
fun createIntTraced(
    value: Int,
    trace: Trace,
): TracedInt = TracedInt(value, trace)

/**
 * 创建无 trace 的 long 值字段。
 */
fun createLong(value: Long): TracedLong = createLongTraced(value, Trace.NoopTrace.NOOP)

/**
 * 创建可选 trace 的 long 值字段。
 */
fun createLongTraced(
    value: Long,
    trace: Trace,
): TracedLong = TracedLong(value, trace)

/**
 * 创建无 trace 的对象引用字段。
 */
fun createRef(value: Any?): TracedRef = createRefTraced(value, Trace.NoopTrace.NOOP)

/**
 * 创建可选 trace 的对象引用字段。
 */
fun createRefTraced(
    value: Any?,
    trace: Trace,
): TracedRef = TracedRef(value, trace)
