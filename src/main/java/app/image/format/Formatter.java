/*
 * Maps a data object plus a Coil request object to a string.
 */
package app.image.format;

import coil3.request.l_2;

public interface Formatter {
   String format(Object data, l_2 request);
}
