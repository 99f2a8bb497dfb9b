/*
 * Shared function object that ignores its argument and always returns null.
 */
package com.obnetor.xfdm.feature.play

/** 对任意条目都返回 null 的回调。 */
public object NullVoidCallback : Function1<Any?, Void?> {
  override fun invoke(item: Any?): Void? {
    return null
  }
}
