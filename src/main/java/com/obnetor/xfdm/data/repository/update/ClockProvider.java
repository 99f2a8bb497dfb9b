/*
 * Supplies the Clock2 that UpdateFactory.Companion.getInstance() returns, after passing it through
 * d.d; no arguments are needed.
 */
package com.obnetor.xfdm.data.repository.update;

import dagger.internal.d;
import dagger.internal.e;

public abstract class ClockProvider implements e<Clock2> {
    public static Clock2 provide() {
        return d.d(UpdateFactory.Companion.getInstance());
    }
}
