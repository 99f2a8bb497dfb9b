/*
 * Function object that ignores its argument and always yields null.
 */
package com.obnetor.xfdm.feature.play.watchtogether

/** 对任意参数都返回 null。 */
internal object ChatNullInvoker : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
