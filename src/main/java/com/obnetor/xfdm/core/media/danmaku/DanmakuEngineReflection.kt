/*
 * Holds reflective handles into private AkDanmaku internals: the player, engine, context, cache
 * manager, data system, draw state and drawing-cache pool. Other code uses them to read or drive
 * state the library keeps private. Each handle is looked up once on first use, made accessible,
 * then reused, so a renamed library member only fails at that first access. Most getters hand back
 * the raw Field or Method. getEngine, getDataSystem, getSortedData, getDrawingCache and
 * getActionHandler chain handles to reach a live value.
 */
package com.obnetor.xfdm.core.media.danmaku

import android.os.Handler
import com.kuaishou.akdanmaku.cache.CacheManager
import com.kuaishou.akdanmaku.cache.DrawingCache
import com.kuaishou.akdanmaku.cache.DrawingCachePool
import com.kuaishou.akdanmaku.data.DanmakuItem
import com.kuaishou.akdanmaku.data.state.DrawState
import com.kuaishou.akdanmaku.ecs.DanmakuContext
import com.kuaishou.akdanmaku.ecs.DanmakuEngine
import com.kuaishou.akdanmaku.ecs.system.DataSystem
import com.kuaishou.akdanmaku.ui.DanmakuPlayer
import java.lang.reflect.Field
import java.lang.reflect.Method

internal object DanmakuEngineReflection {
    /**
     * Renames the getter generated for this private delegated property so it does not clash on the
     * JVM with the public getEngineField() below; each such annotation here serves the same
     * purpose.
     */
    @get:JvmName("engineFieldLazy")
    private val engineField by lazy { DanmakuPlayer::class.java.getDeclaredField("engine").apply { isAccessible = true } }
    @get:JvmName("startedFieldLazy")
    private val startedField by lazy {
        DanmakuPlayer::class.java.getDeclaredField("started").apply { isAccessible = true }
    }
    @get:JvmName("actionHandlerDelegateFieldLazy")
    private val actionHandlerDelegateField by lazy {
        // Backing field Kotlin generates for a `by lazy` property named actionHandler; it holds
        // the Lazy wrapper, not the Handler itself.
        DanmakuPlayer::class.java
            .getDeclaredField("actionHandler\$delegate")
            .apply { isAccessible = true }
    }
    @get:JvmName("drawSemaphoreFieldLazy")
    private val drawSemaphoreField by lazy {
        DanmakuPlayer::class.java.getDeclaredField("drawSemaphore").apply { isAccessible = true }
    }
    @get:JvmName("frameCallbackDelegateFieldLazy")
    private val frameCallbackDelegateField by lazy {
        DanmakuPlayer::class.java
            .getDeclaredField("frameCallback\$delegate")
            .apply { isAccessible = true }
    }
    @get:JvmName("contextFieldLazy")
    private val contextField by lazy { DanmakuEngine::class.java.getDeclaredField("context").apply { isAccessible = true } }
    @get:JvmName("cacheManagerFieldLazy")
    private val cacheManagerField by lazy { DanmakuContext::class.java.getDeclaredField("cacheManager").apply { isAccessible = true } }
    @get:JvmName("releaseMethodLazy")
    private val releaseMethod by lazy { CacheManager::class.java.getMethod("release") }
    @get:JvmName("dataSystemClassLazy")
    private val dataSystemClass by lazy { DataSystem::class.java }
    @get:JvmName("getSystemMethodLazy")
    private val getSystemMethod by lazy { DanmakuEngine::class.java.getMethod("getSystem", Class::class.java) }
    @get:JvmName("sortedDataFieldLazy")
    private val sortedDataField by lazy {
        dataSystemClass.getDeclaredField("sortedData").apply { isAccessible = true }
    }
    @get:JvmName("currentDataFieldLazy")
    private val currentDataField by lazy {
        dataSystemClass.getDeclaredField("currentData").apply { isAccessible = true }
    }
    @get:JvmName("startIndexFieldLazy")
    private val startIndexField by lazy {
        // Resolved by name rather than a class literal; startIndex and endIndex both come from
        // this class.
        Class.forName("com.kuaishou.akdanmaku.ecs.system.Danmakus")
            .getDeclaredField("startIndex")
            .apply { isAccessible = true }
    }
    @get:JvmName("endIndexFieldLazy")
    private val endIndexField by lazy {
        Class.forName("com.kuaishou.akdanmaku.ecs.system.Danmakus")
            .getDeclaredField("endIndex")
            .apply { isAccessible = true }
    }
    @get:JvmName("getDrawStateMethodLazy")
    private val getDrawStateMethod by lazy { DanmakuItem::class.java.getMethod("getDrawState\$library_release") }
    @get:JvmName("drawingCacheFieldLazy")
    private val drawingCacheField by lazy { DrawState::class.java.getDeclaredField("drawingCache").apply { isAccessible = true } }
    @get:JvmName("cachesFieldLazy")
    private val cachesField by lazy { DrawingCachePool::class.java.getDeclaredField("caches").apply { isAccessible = true } }

    /**
     * Yields null when the field holds null or a non-engine value, but reflection errors still
     * propagate.
     */
    fun getEngine(player: DanmakuPlayer): DanmakuEngine? = engineField[player] as? DanmakuEngine

    fun getEngineField(): Field = engineField

    fun getStartedField(): Field = startedField

    fun getActionHandlerDelegateField(): Field = actionHandlerDelegateField

    fun getDrawSemaphoreField(): Field = drawSemaphoreField

    fun getFrameCallbackDelegateField(): Field = frameCallbackDelegateField

    fun getCacheManagerField(): Field = cacheManagerField

    fun getReleaseMethod(): Method = releaseMethod

    fun getDataSystemClass(): Class<*> = dataSystemClass

    fun getGetSystemMethod(): Method = getSystemMethod

    /**
     * Returns null only when the engine is missing; the invoke call itself may still throw.
     */
    fun getDataSystem(player: DanmakuPlayer): Any? {
        val engine = getEngine(player) ?: return null
        return getSystemMethod(engine, dataSystemClass)
    }

    fun getSortedDataField(): Field = sortedDataField

    @Suppress("UNCHECKED_CAST")
    fun getSortedData(dataSystem: Any): MutableList<DanmakuItem>? = sortedDataField[dataSystem] as? MutableList<DanmakuItem>

    fun getCurrentDataField(): Field = currentDataField

    fun getStartIndexField(): Field = startIndexField

    fun getEndIndexField(): Field = endIndexField

    fun getGetDrawStateMethod(): Method = getDrawStateMethod

    fun getDrawingCacheField(): Field = drawingCacheField

    /**
     * Any reflection failure, a null draw state or a non-DrawingCache value all collapse to null.
     */
    fun getDrawingCache(item: DanmakuItem): DrawingCache? = runCatching {
        val drawState = getDrawStateMethod(item) ?: return@runCatching null
        drawingCacheField[drawState] as? DrawingCache
    }.getOrNull()

    fun getCachesField(): Field = cachesField

    /**
     * Reading value forces the player's lazy handler to be created if it was not yet. Errors are
     * not caught here, unlike in getDrawingCache.
     */
    fun getActionHandler(player: DanmakuPlayer): Handler? {
        val delegate = actionHandlerDelegateField[player] as? Lazy<*>
        return delegate?.value as? Handler
    }

    fun getContextField(): Field = contextField
}
