/*
 * Holds two static helpers for animated images. One turns optional start and end actions into an
 * Animatable2.AnimationCallback. The other copies an okio source's entire contents into a direct
 * ByteBuffer that is ready to read.
 */
package app.gif;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function0;

import okio.BufferedSource;

public abstract class AnimationUtils {
    /**
     * Either action may be null, and the matching animation event is then ignored.
     */
    public static final Animatable2.AnimationCallback createAnimationCallback(Function0 onStart, Function0 onEnd) {
        return new Animatable2.AnimationCallback() {
            @Override
            public void onAnimationStart(Drawable drawable) {
                Function0 function = onStart;
                if (function != null) {
                    function.invoke();
                }
            }

            @Override
            public void onAnimationEnd(Drawable drawable) {
                Function0 function = onEnd;
                if (function != null) {
                    function.invoke();
                }
            }
        };
    }

    /** Reads the whole source into a direct buffer, flipped for reading. */
    public static final ByteBuffer readToDirectBuffer(BufferedSource source) throws IOException {
        // Pulls the whole source into its in-memory buffer first, so the buffer size on the next
        // line is the full length.
        source.request(Long.MAX_VALUE);
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect((int) source.getBuffer().size());
        // Each read moves only as many bytes as fit, so the loop runs until the okio buffer is
        // exhausted.
        while (!source.getBuffer().exhausted()) {
            source.getBuffer().read(byteBuffer);
        }
        ((Buffer) byteBuffer).flip();
        // The buffer was flipped above, so position is 0 and limit equals the number of bytes
        // copied.
        return byteBuffer;
    }
}
