/*
 * Formats data with toString after casting it to f0_2, so other types throw ClassCastException;
 * the request is ignored.
 */
package app.image.format;

import coil3.f0_2;
import coil3.request.l_2;

public final class ToStringFormatter implements Formatter {
   public String formatObject(f0_2 data, l_2 request) {
      return data.toString();
   }

   @Override
   public String format(Object data, l_2 request) {
      return this.formatObject((f0_2) data, request);
   }
}
