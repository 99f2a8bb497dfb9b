package descriptor.mapping;

import kotlin.jvm.functions.Function1;

/**
 * Binds a resolver into a one-argument function. Any argument that is not a String throws
 * ClassCastException.
 */
public class NameResolverFunction implements Function1 {

    public final NameResolver resolver;

    public NameResolverFunction(NameResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public Object invoke(Object name) {
        return NameResolver.resolve(this.resolver, (String) name);
    }
}
