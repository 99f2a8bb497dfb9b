package descriptor.mapping;

import kotlin.jvm.functions.Function1;

import kotlinreflect.support.DescriptorScope;

/**
 * Stateless function object. Any argument that is not a DescriptorScope throws ClassCastException.
 */
public class PropertyInfoMapper implements Function1 {

    public static final PropertyInfoMapper INSTANCE = new PropertyInfoMapper();

    @Override
    public Object invoke(Object scope) {
        return MemberMappers.PropertyMapper.map((DescriptorScope) scope);
    }
}
