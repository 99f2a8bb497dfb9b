/*
 * Function0 that defers to LazyTypeProvider.computeValue for its stored holder, recomputing on
 * every invoke because nothing is cached here.
 */
package app.reflect.descriptors;

import kotlin.jvm.functions.Function0;

public class ValueProvider implements Function0 {
    public final LazyTypeProvider holder;

    public ValueProvider(LazyTypeProvider lazyTypeProvider) {
        this.holder = lazyTypeProvider;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return LazyTypeProvider.computeValue(this.holder);
    }
}
