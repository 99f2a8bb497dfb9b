/*
 * When enabled and coil3.gif.c.c accepts the source, builds a new source through r_2.c around a
 * GifSourceFilter, keeping the file system; otherwise returns the input unchanged.
 */
package app.gif;

import coil3.decode.f;
import coil3.decode.q;
import coil3.decode.r_2;

import okio.Okio;

public abstract class ImageSourceUtils {
    public static final q wrapAnimatedSource(q source, boolean enabled) {
        return enabled && coil3.gif.c.c(f.a, source.source())
                ? r_2.c(Okio.buffer(new GifSourceFilter(source.source())), source.getFileSystem(), null, 4, null) : source;
    }
}
