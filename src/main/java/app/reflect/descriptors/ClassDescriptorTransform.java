/*
 * Stateless Function1 singleton that casts its argument to AnnotationSet and returns
 * ClassIdResolver.transform of it; any other argument type throws ClassCastException.
 */
package app.reflect.descriptors;

import kotlin.jvm.functions.Function1;

public class ClassDescriptorTransform implements Function1 {
    public static final ClassDescriptorTransform INSTANCE = new ClassDescriptorTransform();
    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return ClassIdResolver.transform((AnnotationSet) obj);
    }
}
