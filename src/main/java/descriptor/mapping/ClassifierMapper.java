package descriptor.mapping;

import kotlin.jvm.functions.Function1;

/**
 * Stateless function object. Any argument other than the descriptor type throws
 * ClassCastException.
 */
public class ClassifierMapper implements Function1 {

    public static final ClassifierMapper INSTANCE = new ClassifierMapper();

    @Override
    public Object invoke(Object descriptor) {
        return DescriptorUtils.mapClassifier((kotlin.reflect.jvm.internal.impl.descriptors.w_2) descriptor);
    }
}
