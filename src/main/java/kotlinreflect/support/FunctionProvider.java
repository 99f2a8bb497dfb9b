/*
 * Shared Function0 singleton whose invoke() returns whatever FeedbackLabels.defaultLabels() yields
 * at call time.
 */
package kotlinreflect.support;

import kotlin.jvm.functions.Function0;

public class FunctionProvider implements Function0 {
    public static final FunctionProvider INSTANCE = new FunctionProvider();

    @Override
    public Object invoke() {
        return FeedbackLabels.defaultLabels();
    }
}
