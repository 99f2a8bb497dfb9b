package com.obnetor.xfdm.core.media.enhancement

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A singleton, so every injection point sees the same four switches. Each starts false and is
 * exposed only as a read-only StateFlow.
 */
@Singleton
internal class VideoEnhancementDebugOverrides @Inject constructor() {
    private val overrideFirst = MutableStateFlow(false)
    private val overrideSecond = MutableStateFlow(false)
    private val overrideThird = MutableStateFlow(false)
    private val overrideFourth = MutableStateFlow(false)
    val overrideFirstFlow: StateFlow<Boolean> = overrideFirst.asStateFlow()
    val overrideSecondFlow: StateFlow<Boolean> = overrideSecond.asStateFlow()
    val overrideThirdFlow: StateFlow<Boolean> = overrideThird.asStateFlow()
    val overrideFourthFlow: StateFlow<Boolean> = overrideFourth.asStateFlow()
}
