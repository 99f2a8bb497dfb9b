/*
 * Collects fixed Dp sizes as raw floats under a shared instance. The getters return the static
 * values, so every caller sees identical sizes.
 */
package com.obnetor.xfdm.core.ui.component;

import androidx.compose.ui.unit.Dp;

import theme.SpacingTokens;

// XfdmDimens对象集中定义常用组件的标准尺寸
public final class XfdmDimens {
    // 单例访问实例
    public static final XfdmDimens instance = new XfdmDimens();

    // 24dp尺寸常量
    public static final float size24 = Dp.constructor_impl((float) 24);

    // 28dp尺寸常量
    public static final float size28 = Dp.constructor_impl((float) 28);

    // 40dp尺寸常量
    public static final float size40 = Dp.constructor_impl((float) 40);

    // 32dp尺寸常量
    public static final float size32 = Dp.constructor_impl((float) 32);

    // 取自间距令牌的尺寸
    public static final float spacing = SpacingTokens.instance.getSpacing();

    // 240dp尺寸常量
    public static final float size240 = Dp.constructor_impl((float) 240);

    // 6dp尺寸常量
    public static final float size6 = Dp.constructor_impl((float) 6);

    public final float getSize32() {
        return size32;
    }

    /**
     * spacing is copied from SpacingTokens once, when this class initializes; being a primitive
     * float, it does not follow later changes to that token.
     */
    public final float getSpacing() {
        return spacing;
    }

    public final float getSize6() {
        return size6;
    }

    public final float getSize240() {
        return size240;
    }

    public final float getSize24() {
        return size24;
    }

    public final float getSize40() {
        return size40;
    }
}
