package adaptive;

import android.content.res.Configuration;

import androidx.compose.material3.adaptive.WindowAdaptiveInfo;
import androidx.compose.material3.adaptive.WindowAdaptiveInfoKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

import com.obnetor.xfdm.core.ui.adaptive.XfdmLayoutType;

public abstract class AdaptiveInfoKt {
    /**
     * Non-tablets are always Compact, whatever their width. Tablets get Expanded at 840 dp or
     * more, Medium from 600 to 839, and Compact below 600. For example, a 700 dp tablet is Medium.
     */
    public static final XfdmLayoutType layoutTypeFor(int widthDp, boolean isTablet) {
        XfdmLayoutType layoutType;
        if (!isTablet) {
            return XfdmLayoutType.Compact;
        }
        if (widthDp >= 840) {
            layoutType = XfdmLayoutType.Expanded;
        } else {
            layoutType = widthDp >= 600 ? XfdmLayoutType.Medium : XfdmLayoutType.Compact;
        }
        return layoutType;
    }

    public static final AdaptiveInfo rememberAdaptiveInfo(Composer composer, int changed) {
        Composer activeComposer = composer;
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1308835485, changed, -1, "com.obnetor.xfdm.core.ui.adaptive.rememberXfdmAdaptiveInfo (XfdmAdaptiveInfo.kt:33)");
        }
        // windowInfo is used here only as a remember key.
        WindowAdaptiveInfo windowInfo = WindowAdaptiveInfoKt.currentWindowAdaptiveInfo(false, activeComposer, 0, 1);
        Configuration configuration = activeComposer.consume(AndroidCompositionLocals_androidKt.getLocalConfiguration());
        int widthDp = configuration.screenWidthDp;
        int heightDp = configuration.screenHeightDp;
        boolean largeScreen = true;
        // A screen counts as large if either the smallest width or the smaller current side
        // reaches 600 dp. For example, 592x900 with smallest width 600 is a tablet.
        if (configuration.smallestScreenWidthDp < 600 && Math.min(widthDp, heightDp) < 600) {
            largeScreen = false;
        }
        boolean isTablet = largeScreen;
        // The non-short-circuit | makes every changed() call run on each composition, so the slot
        // order stays stable. Using || would skip the later checks.
        boolean invalid = (((activeComposer.changed(windowInfo) | activeComposer.changed(widthDp)) | activeComposer.changed(heightDp)) | activeComposer.changed(isTablet));
        Object remembered = composer.rememberedValue();
        // Rebuilds only on first composition or when one of the four keys changed.
        if (invalid || remembered == Composer.Companion.getEmpty()) {
            AdaptiveInfo value = new AdaptiveInfo(layoutTypeFor(widthDp, isTablet), widthDp, heightDp, isTablet);
            activeComposer.updateRememberedValue(value);
            remembered = value;
        }
        AdaptiveInfo result = (AdaptiveInfo) remembered;
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return result;
    }
}
