/*
 * Function1 carrying a DescriptorMapper: invoke casts its argument to c0_2 and returns
 * DescriptorConverter.convert with the stored mapper, so one mapper serves every call.
 */
package app.reflect.descriptors;

import app.reflect.mapping.DescriptorMapper;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.jvm.internal.impl.descriptors.c0_2;

public class ClassifierMapper implements Function1 {
    public final DescriptorMapper mapper;

    public ClassifierMapper(DescriptorMapper mapper) {
        this.mapper = mapper;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return DescriptorConverter.convert(this.mapper, (c0_2) obj);
    }
}
