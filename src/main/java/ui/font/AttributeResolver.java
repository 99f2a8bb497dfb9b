/*
 * Reads styled attributes from TypedArray objects, preferring AppCompat loaders for colors and
 * drawables, resolving theme attribute references for dimensions, and converting a TextAppearance
 * style's text size to pixels. It also reports the configuration font scale and classifies it
 * against two fixed thresholds. Arrays passed in are left open for the caller, while arrays
 * obtained here are recycled before returning.
 */
package ui.font;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.R;

public abstract class AttributeResolver {
    public static ColorStateList getColorStateList(Context context, TypedArray array, int index) {
        int resourceId;
        ColorStateList fromResources;
        // Uses AppCompatResources when the index holds a nonzero resource id and loading succeeds;
        // otherwise, including inline color values whose resource id reads as 0, falls back to the
        // array's own getColorStateList.
        return (!array.hasValue(index) || (resourceId = array.getResourceId(index, 0)) == 0 || (fromResources = AppCompatResources.getColorStateList(context, resourceId)) == null) ? array.getColorStateList(index) : fromResources;
    }

    public static ColorStateList getTintColorStateList(Context context, TintTypedArray array, int index) {
        int resourceId;
        ColorStateList fromResources;
        // Same fallback order as getColorStateList, for AppCompat's TintTypedArray.
        return (!array.hasValue(index) || (resourceId = array.getResourceId(index, 0)) == 0 || (fromResources = AppCompatResources.getColorStateList(context, resourceId)) == null) ? array.getColorStateList(index) : fromResources;
    }

    public static int getComplexUnit(TypedValue value) {
        return value.getComplexUnit();
    }

    public static int getThemeDimensionPixelSize(Context context, TypedArray array, int index, int defValue) {
        TypedValue value = new TypedValue();
        // Type 2 is TypedValue.TYPE_ATTRIBUTE: the value is a theme attribute reference, so data
        // holds the attribute id and the size is read from the current theme instead.
        if (array.getValue(index, value) && value.type == 2) {
            int themeAttributeId = value.data;
            TypedArray themeArray = context.getTheme().obtainStyledAttributes(new int[]{themeAttributeId});
            int dimension = themeArray.getDimensionPixelSize(0, defValue);
            themeArray.recycle();
            return dimension;
        }
        return array.getDimensionPixelSize(index, defValue);
    }

    public static Drawable getDrawable(Context context, TypedArray array, int index) {
        int resourceId;
        Drawable fromResources;
        // Same AppCompat-first fallback as the color methods.
        return (!array.hasValue(index) || (resourceId = array.getResourceId(index, 0)) == 0 || (fromResources = AppCompatResources.getDrawable(context, resourceId)) == null) ? array.getDrawable(index) : fromResources;
    }

    public static float getFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    public static int getAttrValueOr(TypedArray array, int attrId, int fallbackValue) {
        return !array.hasValue(attrId) ? fallbackValue : attrId;
    }

    public static ResourceFont getFont(Context context, TypedArray arr, int index) {
        int fontResId;
        TypedArray typedArray = arr;
        int i = index;
        // Returns null when the attribute is absent or not a resource reference; otherwise wraps
        // the id in a new ResourceFont.
        if (!typedArray.hasValue(i) || (fontResId = typedArray.getResourceId(i, 0)) == 0) {
            return null;
        }
        return new ResourceFont(context, fontResId);
    }

    public static int getTextSizePixels(Context context, int styleResId, int defaultValue) {
        if (styleResId != 0) {
            TypedArray typedArray = context.obtainStyledAttributes(styleResId, R.styleable.TextAppearance);
            TypedValue typedValue = new TypedValue();
            // The value is copied into typedValue first so the array can be recycled before
            // conversion.
            boolean hasTextSize = typedArray.getValue(R.styleable.TextAppearance_android_textSize, typedValue);
            typedArray.recycle();
            if (hasTextSize) {
                // Unit 2 is TypedValue.COMPLEX_UNIT_SP; this branch scales by density only,
                // without fontScale, so 14sp at density 2.0 gives 28 px whatever the user's font
                // size.
                if (getComplexUnit(typedValue) == 2) {
                    return Math.round(TypedValue.complexToFloat(typedValue.data) * context.getResources().getDisplayMetrics().density);
                }
                return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
            }
        }
        return defaultValue;
    }

    /**
     * A scale of 1.5 counts as large but not extra large; exactly 1.3 already counts as large.
     */
    public static boolean isLargeFontScale(Context context) {
        return getFontScale(context) >= 1.3f;
    }

    public static boolean isExtraLargeFontScale(Context context) {
        return getFontScale(context) >= 2.0f;
    }
}
