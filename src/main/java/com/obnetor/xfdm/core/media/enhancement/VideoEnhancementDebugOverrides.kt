/*
 * Holds four boolean debug switches for the enhancement pipeline. Each switch is a private mutable
 * flow that starts at false and is exposed as a read-only StateFlow. The class is a singleton, so
 * one instance is shared within its injection component.
 */
package com.obnetor.xfdm.core.media.enhancement

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class VideoEnhancementDebugOverrides @Inject constructor() {
    /**
     * Each private flow backs exactly one public view below, paired in declaration order.
     */
    private val overrideFirst = MutableStateFlow(false)
    private val overrideSecond = MutableStateFlow(false)
    private val overrideThird = MutableStateFlow(false)
    private val overrideFourth = MutableStateFlow(false)
    val forceAnime4kFast: StateFlow<Boolean> = overrideFirst.asStateFlow()
    val forceAnime4kUpscaleM: StateFlow<Boolean> = overrideSecond.asStateFlow()
    val disablePerfFallback: StateFlow<Boolean> = overrideThird.asStateFlow()
    val forceBilinearResample: StateFlow<Boolean> = overrideFourth.asStateFlow()
}
