/*
 * Accumulates sync health counters in memory and hands them out as a WatchSyncSummary snapshot,
 * clearing the aggregates each time one is taken. Trusted drift samples feed a five-bucket
 * histogram, and seek and jump events bump capped counters. Seek latency is timed by storing a
 * start from markSeekStart or markHostSeekStart and closing it at the next recordSample with
 * settled true; each close overwrites the previous latency, so only the latest one is kept.
 * takeStatsIfDue throttles output through lastEmitAtMs, which only fullReset clears.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import app.valralia.WatchSyncSummary

/**
 * 累积同步健康统计：漂移分布、seek/跳转次数、seek 与 settle 耗时。
 *
 * 纯内存、零 IO：只**记录 → 聚合 → [takeStats]/[reset]** 快照。
 */
class WatchSyncStatsCollector(
    /** 节流：距上次快照不足此间隔时 [takeStatsIfDue] 返回 null。 */
    val minIntervalMs: Long = 60_000L
) {
    /**
     * Capped at 100,000, while each bucket caps at 999,999, so over very long periods the bucket
     * totals can exceed this count.
     */
    private var sampleCount: Int = 0
    /**
     * Counts by absolute drift: 0..80, 81..200, 201..500, 501..1000, and over 1000 ms.
     */
    private val driftBuckets = IntArray(5)
    private var seekCount: Int = 0
    private var jumpCount: Int = 0
    private var seekLatencyMs: Long? = null
    private var hostSeekLatencyMs: Long? = null
    private var settleMs: Long? = null
    /**
     * A follower start clears any host start, and a host start is ignored while either is pending,
     * so at most one of these two is non-null.
     */
    private var pendingSeekAtMs: Long? = null
    private var pendingHostSeekAtMs: Long? = null
    private var lastEmitAtMs: Long? = null

    /**
     * 累积一次漂移采样并尽力关闭待决的 seek 计时。
     * @param nowMs 当前本地单调时刻（用于 seek 延迟关闭）
     * @param settled 为 true 时关闭待决的 seek 计时
     * @param driftMs 即时追帧漂移（ms）
     * @param driftTrusted 时钟锚是否可信（不可信时不计入漂移分布）
     */
    fun recordSample(nowMs: Long, settled: Boolean, driftMs: Long?, driftTrusted: Boolean) {
        if (driftTrusted && driftMs != null) {
            sampleCount = (sampleCount + 1).coerceAtMost(100_000)
            val abs = kotlin.math.abs(driftMs)
            // Example: a drift of -350 ms has abs 350 and lands in bucket 2.
            val bucket = when (abs) {
                in 0L..80L -> 0
                in 81L..200L -> 1
                in 201L..500L -> 2
                in 501L..1_000L -> 3
                else -> 4
            }
            driftBuckets[bucket] = (driftBuckets[bucket] + 1).coerceAtMost(999_999)
        }
        if (settled) {
            // A start stays open until some sample arrives with settled true; negative spans
            // become 0, e.g. start 1,000 and now 700 gives 0.
            pendingSeekAtMs?.let { start ->
                seekLatencyMs = (nowMs - start).coerceIn(0L, 600_000L)
                pendingSeekAtMs = null
            }
            pendingHostSeekAtMs?.let { start ->
                hostSeekLatencyMs = (nowMs - start).coerceIn(0L, 600_000L)
                pendingHostSeekAtMs = null
            }
        }
    }

    /** seek 次数 +1（有上限）。 */
    fun recordSeek() {
        seekCount = (seekCount + 1).coerceAtMost(100_000)
    }

    /** 开始跟随方 seek 计时，并放弃待决的房主 seek 计时。 */
    fun markSeekStart(nowMs: Long) {
        pendingSeekAtMs = nowMs
        pendingHostSeekAtMs = null
    }

    /** 无待决 seek 计时时开始房主 seek 计时。 */
    fun markHostSeekStart(nowMs: Long) {
        if (pendingSeekAtMs == null && pendingHostSeekAtMs == null) {
            pendingHostSeekAtMs = nowMs
        }
    }

    /** 记录 settle 耗时（限制在 0..600000 ms）。 */
    fun recordSettle(settleMs: Long) {
        this.settleMs = settleMs.coerceIn(0L, 600_000L)
    }

    /** 跳转次数 +1（有上限）。 */
    fun recordJump() {
        jumpCount = (jumpCount + 1).coerceAtMost(100_000)
    }

    /** 清空聚合统计；pending 起点与节流时钟不清。 */
    fun reset() {
        sampleCount = 0
        driftBuckets.fill(0)
        seekCount = 0
        jumpCount = 0
        seekLatencyMs = null
        hostSeekLatencyMs = null
        settleMs = null
    }

    /** 全量清空（含待决 seek 计时与节流时钟）。 */
    fun fullReset() {
        reset()
        pendingSeekAtMs = null
        pendingHostSeekAtMs = null
        lastEmitAtMs = null
    }

    /**
     * 按节流规则取快照：距上次上报 ≥ minIntervalMs 且本期确有统计时返回快照并重置，否则 null。
     */
    fun takeStatsIfDue(nowMs: Long): WatchSyncSummary? {
        val last = lastEmitAtMs
        // With minIntervalMs 60,000 and a last emit at 10,000, any now below 70,000 returns null;
        // an empty period also returns null and leaves the throttle clock unchanged.
        if (last != null && nowMs - last < minIntervalMs) return null
        val stats = takeStats() ?: return null
        lastEmitAtMs = nowMs
        return stats
    }

    /** 不受节流限制取快照；有快照时更新节流时钟。 */
    fun takeStatsNow(nowMs: Long): WatchSyncSummary? {
        val stats = takeStats() ?: return null
        lastEmitAtMs = nowMs
        return stats
    }

    /**
     * 取当前累积的统计快照；若区间内无任何采样/事件（全空）返回 null。
     * 取得快照后重置聚合统计。
     */
    fun takeStats(): WatchSyncSummary? {
        // Pending seek starts are not counted here, and reset leaves them in place, so an open
        // timing carries over into the next period.
        val empty = sampleCount == 0 && seekCount == 0 && jumpCount == 0 &&
            seekLatencyMs == null && hostSeekLatencyMs == null && settleMs == null
        if (empty) return null
        val histogram = if (sampleCount > 0) {
            WatchSyncSummary.DriftHistogram(
                driftBuckets[0],
                driftBuckets[1],
                driftBuckets[2],
                driftBuckets[3],
                driftBuckets[4]
            )
        } else null
        // sampleCount becomes null when no trusted drift arrived, matching the null histogram;
        // seekCount and jumpCount are passed even when zero.
        val stats = WatchSyncSummary(
            sampleCount.takeIf { it > 0 },
            histogram,
            seekCount,
            seekLatencyMs,
            hostSeekLatencyMs,
            settleMs,
            jumpCount
        )
        reset()
        return stats
    }

    private companion object
}
