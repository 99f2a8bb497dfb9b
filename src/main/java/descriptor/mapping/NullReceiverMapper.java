package descriptor.mapping;

import kotlin.jvm.functions.Function1;

import kotlinreflect.support.DescriptorScope;

/**
 * Stateless singleton. Its argument is cast to DescriptorScope before mapping.
 */
public class NullReceiverMapper implements Function1 {

    public static final NullReceiverMapper INSTANCE = new NullReceiverMapper();

    @Override
    public Object invoke(Object scope) {
        return ((MemberMappers.ClassMapper) null).map((DescriptorScope) scope);
    }
}
