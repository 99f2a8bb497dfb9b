package descriptor.mapping;

import kotlin.jvm.functions.Function1;

/**
 * Stateless function object. Any argument other than the descriptor type throws
 * ClassCastException.
 */
public class PackageMapper implements Function1 {

    public static final PackageMapper INSTANCE = new PackageMapper();

    @Override
    public Object invoke(Object descriptor) {
        return DescriptorUtils.mapPackage((kotlin.reflect.jvm.internal.impl.descriptors.w_2) descriptor);
    }
}
