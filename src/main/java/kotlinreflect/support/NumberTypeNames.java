/*
 * Builds one insertion-ordered set of names at class load and keeps it. The set holds every number
 * PrimitiveType mapped through FeedbackPalette, plus three further type names. Both getters return
 * that same set.
 */
package kotlinreflect.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.f0_2;
import kotlin.collections.w_2;
import kotlin.reflect.jvm.internal.impl.builtins.PrimitiveType;

public final class NumberTypeNames {
    public static final NumberTypeNames INSTANCE;
    public static final Set names;

    public final Set getNames() {
        return names;
    }

    public final Set getAllNames() {
        return names;
    }

    static {
        INSTANCE = new NumberTypeNames();
        Iterable<PrimitiveType> numberTypes = (Iterable) PrimitiveType.NUMBER_TYPES;
        FeedbackPalette palette = FeedbackPalette.INSTANCE;
        Collection primitiveNames = new ArrayList(w_2.collectionSizeOrDefault(numberTypes, 10));
        for (PrimitiveType type : numberTypes) {
            // Each PrimitiveType.NUMBER_TYPES entry is mapped through
            // FeedbackPalette.fromPrimitive in iteration order.
            primitiveNames.add(FeedbackPalette.fromPrimitive(type));
        }
        // Appends the fq names of FeedbackPalette.Names firstType, secondType and thirdType after
        // the primitive entries, in that order.
        Iterable fqNames = (Iterable) f0_2.plus((Collection) f0_2.plus((Collection) f0_2.plus(primitiveNames, FeedbackPalette.Names.firstType.toFqName()), FeedbackPalette.Names.secondType.toFqName()), FeedbackPalette.Names.thirdType.toFqName());
        LinkedHashSet result = new LinkedHashSet();
        kotlin.reflect.jvm.internal.impl.name.b_2.a_2 companion = kotlin.reflect.jvm.internal.impl.name.b_2.d;
        for (kotlin.reflect.jvm.internal.impl.name.c fqName : (Iterable<kotlin.reflect.jvm.internal.impl.name.c>) fqNames) {
            // Each fq name is converted by companion.c, and the LinkedHashSet drops duplicates
            // while keeping first-seen order.
            result.add(companion.c(fqName));
        }
        names = result;
    }
}
