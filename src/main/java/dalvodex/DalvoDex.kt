package dalvodex

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.q2_2

/**
 * Subclasses share Key2, so a context holds at most one DalvoDex; adding another replaces
 * it.
 */
abstract class DalvoDex protected constructor() :
    AbstractCoroutineContextElement(Key2), q2_2 {

    // 定义元素的唯一键
    companion object Key2 : CoroutineContext.Key<DalvoDex>
}
