/*
 * Callers of isEnabled always take the enabled branch, whatever their context.
 */
package com.obnetor.xfdm.core.ui.component;

// 功能开关：固定返回启用
public abstract class FeatureToggles {

    public static boolean isEnabled() {
        return true;
    }

}
