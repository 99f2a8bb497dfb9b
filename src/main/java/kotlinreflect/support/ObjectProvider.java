/*
 * Shared Function0 singleton whose invoke() returns the result of
 * AnimeDetailLocalDataSource.AnchorCoordinates.create() on each call.
 */
package kotlinreflect.support;

import kotlin.jvm.functions.Function0;

public class ObjectProvider implements Function0 {
    public static final ObjectProvider INSTANCE = new ObjectProvider();

    @Override
    public Object invoke() {
        return AnimeDetailLocalDataSource.AnchorCoordinates.create();
    }
}
