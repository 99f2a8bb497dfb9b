/*
 * Default session timing: heartbeat window, retry delays, renewal interval, command and
 * auto-confirm attempt limits, slack and grace periods, and nested clock settings.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

data class ValraLiaSessionTiming(
    val heartbeatMinMs: Long = 45_000,
    val heartbeatMaxMs: Long = 60_000,
    val retryBaseMs: Long = 1_000,
    val retryMaxMs: Long = 30_000,
    val renewIntervalMs: Long = 15_000,
    val commandMaxAttempts: Int = 4,
    val commandRetryBudgetMs: Long = 10_000,
    val autoConfirmMaxAttempts: Int = 3,
    val autoPlayAfterConfirm: Boolean = true,
    val leaseCheckSlackMs: Long = 1_000,
    val backgroundGraceMs: Long = 30_000,
    val clock: WatchClockTiming = WatchClockTiming(),
)
