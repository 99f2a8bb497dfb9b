package descriptor.mapping;

import kotlin.jvm.functions.Function1;

import kotlinreflect.support.DescriptorScope;

/**
 * Stateless function object. Any argument that is not a DescriptorScope throws ClassCastException.
 */
public class FunctionInfoMapper implements Function1 {

    public static final FunctionInfoMapper INSTANCE = new FunctionInfoMapper();

    @Override
    public Object invoke(Object scope) {
        return MemberMappers.FunctionMapper.map((DescriptorScope) scope);
    }
}
