/*
 * Declares a current-time source in whole seconds, which SystemClock2 implements from the system
 * clock.
 */
package com.obnetor.xfdm.data.repository.update;

public interface Clock2 {
    long currentTimeSeconds();
}
