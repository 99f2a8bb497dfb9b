package descriptor.mapping;

import kotlin.jvm.functions.Function1;

/**
 * Stateless function object. Any argument other than the descriptor type throws
 * ClassCastException.
 */
public class TypeAliasMapper implements Function1 {

    public static final TypeAliasMapper INSTANCE = new TypeAliasMapper();

    @Override
    public Object invoke(Object descriptor) {
        return DescriptorUtils.mapTypeAlias((kotlin.reflect.jvm.internal.impl.descriptors.w_2) descriptor);
    }
}
