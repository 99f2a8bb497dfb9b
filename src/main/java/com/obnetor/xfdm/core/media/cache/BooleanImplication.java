/*
 * Computes logical implication: false only when p is true and q is false.
 */
package com.obnetor.xfdm.core.media.cache;

public abstract class BooleanImplication {
  public static final boolean implies(boolean p, boolean q) {
    if (p) {
      return q;
    }
    return true;
  }
}
