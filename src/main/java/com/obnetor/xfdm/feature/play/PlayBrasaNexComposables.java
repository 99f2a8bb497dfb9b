/*
 * Keeps two cached composable lambdas. One draws a 15 dp close icon centred in a Box, and the
 * other draws a short label in semi-bold small label type. Each lambda field passes its composer
 * and change flags to a static content method, which runs its body only when shouldExecute allows
 * it and otherwise skips its group. The getters hand out the same shared function objects, so
 * every caller reuses one instance per lambda and nothing is built again at call time.
 */
package com.obnetor.xfdm.feature.play;

import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.BoxScopeInstance;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.painter.Painter;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.res.PainterResources_androidKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.Dp;

import icons.AppIcons;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import theme.AppTheme;
import theme.SpacingTokens;

public final class PlayBrasaNexComposables {
    public static final PlayBrasaNexComposables instance = new PlayBrasaNexComposables();
    /**
     * The key passed here is reused in traceEventStart inside CloseFeedbackIconContent, so the
     * trace events match this lambda.
     */
    public static Function2 closeFeedbackIconLambda = ComposableLambdaKt.composableLambdaInstance(531771525, false, new Function2() {
        @Override
        public final Object invoke(Object composer, Object changed) {
            return PlayBrasaNexComposables.CloseFeedbackIconContent((Composer) composer, ((Integer) changed).intValue());
        }
    });
    /**
     * This is built the same way as the close icon lambda, with its own key, and is bound to
     * AutoLabelContent.
     */
    public static Function2 autoLabelLambda = ComposableLambdaKt.composableLambdaInstance(592555058, false, new Function2() {
        @Override
        public final Object invoke(Object composer, Object changed) {
            return PlayBrasaNexComposables.AutoLabelContent((Composer) composer, ((Integer) changed).intValue());
        }
    });

    public final Function2 getCloseFeedbackIconLambda() {
        return closeFeedbackIconLambda;
    }

    public final Function2 getAutoLabelLambda() {
        return autoLabelLambda;
    }

    public static final Unit CloseFeedbackIconContent(Composer composer, int i) {
        // When (i & 3) equals 2, as for i = 2, the composer may skip the body, and skipToGroupEnd
        // then keeps the earlier output. Values such as 0 or 1 pass true and ask for the body to
        // run.
        if (composer.shouldExecute((i & 3) != 2, i & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(531771525, i, -1, "com.obnetor.xfdm.feature.play.ComposableSingletons$PlayBrasaNexKt.lambda$531771525.<anonymous> (PlayBrasaNex.kt:510)");
            }
            // The Box centres its content. Its measure policy may come from a cache keyed on the
            // alignment and on propagateMinConstraints, which is false here.
            Alignment center = Alignment.Companion_2.getCenter();
            Modifier.Companion companion = Modifier.Companion_2;
            MeasurePolicy maybeCachedBoxMeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(center, false);
            // The composite key hash is a long folded to an int with Long.hashCode, and this int
            // is the value written to the node further down.
            int currentCompositeKeyHash = Long.hashCode(ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0));
            CompositionLocalMap currentCompositionLocalMap = composer.getCurrentCompositionLocalMap();
            Modifier materializeModifier = ComposedModifierKt.materializeModifier(composer, companion);
            ComposeUiNode.Companion companion2 = ComposeUiNode.Companion_2;
            Function0 constructor = companion2.getConstructor();
            // A composer without an applier cannot host a layout node, so invalidApplier is called
            // before any node is started.
            if (composer.getApplier() == null) {
                ComposablesKt.invalidApplier();
            }
            // Node emission keeps a fixed order: startReusableNode, then createNode when first
            // inserting or useNode when recomposing, then the property writes, the child icon and
            // endNode. Each start must be closed by the matching endNode after the icon.
            composer.startReusableNode();
            if (composer.getInserting()) {
                composer.createNode(constructor);
            } else {
                composer.useNode();
            }
            // The updater writes to the node just created or reused: measure policy, composition
            // locals, key hash, the deactivated-node check, then the materialized modifier.
            Composer constructor_impl = Updater.constructor_impl(composer);
            Updater.set_impl_2(constructor_impl, maybeCachedBoxMeasurePolicy, companion2.getSetMeasurePolicy());
            Updater.set_impl_2(constructor_impl, currentCompositionLocalMap, companion2.getSetResolvedCompositionLocals());
            Updater.set_impl_2(constructor_impl, Integer.valueOf(currentCompositeKeyHash), companion2.getSetCompositeKeyHash());
            Updater.reconcile_impl(constructor_impl, companion2.getApplyOnDeactivatedNodeAssertion());
            Updater.set_impl_2(constructor_impl, materializeModifier, companion2.getSetModifier());
            BoxScopeInstance boxScopeInstance = BoxScopeInstance.INSTANCE;
            // The icon is emitted inside the Box node, before endNode closes it. It is 15 dp,
            // tinted with the app theme's icon tint, and has a Chinese content description for
            // accessibility.
            IconKt.Icon_ww6aTOc_3(PainterResources_androidKt.painterResource(AppIcons.iconResources.getCloseIcon(), composer, 0), (String) "关闭反馈面板", SizeKt.size_3ABfNKs(companion, Dp.constructor_impl(15)), AppTheme.INSTANCE.colors(composer, 6).getIconTint(), composer, Painter.$stable | 432, 0);
            composer.endNode();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public static final Unit AutoLabelContent(Composer composer, int i) {
        // This uses the same skip rule as CloseFeedbackIconContent; a skipped call keeps the
        // previous label through skipToGroupEnd.
        if (composer.shouldExecute((i & 3) != 2, i & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(592555058, i, -1, "com.obnetor.xfdm.feature.play.ComposableSingletons$PlayBrasaNexKt.lambda$592555058.<anonymous> (PlayBrasaNex.kt:634)");
            }
            Modifier.Companion companion = Modifier.Companion_2;
            // The label is a fixed Chinese word with the horizontal and vertical spacing tokens as
            // padding. It uses the theme's primary color and a semi-bold weight on top of the
            // labelSmall style.
            TextKt.Text_Nvy7gAk("自动", PaddingKt.padding_VpY3zN4(companion, SpacingTokens.INSTANCE.getHorizontal(), SpacingTokens.INSTANCE.getVertical()), MaterialTheme.INSTANCE.getColorScheme(composer, 6).getPrimary_0d7_KjU(), null, 0L, null, FontWeight.Companion.getSemiBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, MaterialTheme.INSTANCE.getTypography(composer, 6).getLabelSmall(), composer, 1572870, 0, 131000);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
