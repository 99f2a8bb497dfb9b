/*
 * Returns a new AnimatedImageDecoder.a_2 instance on each factory() call.
 */
package app.gif;

import coil3.decode.g;
import coil3.gif.AnimatedImageDecoder;
import coil3.util.f;

public final class AnimatedImageDecoderFactory implements f {
    @Override
    public g.a_2 factory() {
        return new AnimatedImageDecoder.a_2(false, 1, null);
    }
}
