/*
 * Stores one Dp size as a raw float, since Dp is an inline class; getSize returns it.
 */
package com.obnetor.xfdm.core.ui.component;

import androidx.compose.ui.unit.Dp;

public final class ComponentSizes {
    // 单例访问实例
    public static final ComponentSizes instance = new ComponentSizes();

    // 控件的标准尺寸：50dp
    public static final float SIZE = Dp.constructor_impl(50);

    public final float getSize() {
        return SIZE;
    }
}
