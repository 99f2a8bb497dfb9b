package com.obnetor.xfdm.feature.play.watchtogether

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * 前台 Flow。
 */
internal fun observeForeground(): Flow<Boolean> = processForeground()

/** 进程生命周期至少为 STARTED 时为 true。 */
internal fun processForeground(): Flow<Boolean> =
    ProcessLifecycleOwner.get().lifecycle.currentStateFlow
        .map { it.isAtLeast(Lifecycle.State.STARTED) }
        .distinctUntilChanged()
