/*
 * Hilt entry point that lets code outside injection fetch the singleton-scoped ProblemReporter.
 */
package com.obnetor.xfdm.core.media.danmaku

import com.obnetor.xfdm.core.observability.ProblemReporter
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
internal interface DanmakuEntryPoint {
    fun observabilityHub(): ProblemReporter
}
