/*
 * Function1 bound to a fixed class id: invoke casts its argument to AnnotationSet and returns
 * ClassIdResolver.findAnnotation(classId, set), throwing ClassCastException for other argument
 * types.
 */
package app.reflect.descriptors;

import kotlin.jvm.functions.Function1;

public class ClassIdMatcher implements Function1 {
    public final kotlin.reflect.jvm.internal.impl.name.c classId;

    public ClassIdMatcher(kotlin.reflect.jvm.internal.impl.name.c classId) {
        this.classId = classId;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return ClassIdResolver.findAnnotation(this.classId, (AnnotationSet) obj);
    }
}
