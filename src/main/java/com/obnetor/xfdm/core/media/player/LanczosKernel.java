/*
 * Evaluates a windowed kernel as the product of two sinc factors and precomputes 64 samples of it
 * into a shared float table at class load. tapsForScale sizes a filter from the same cutoff
 * distance, 3.238315484166236.
 */
package com.obnetor.xfdm.core.media.player;

import kotlin.ranges.RangesKt;

public final class LanczosKernel {
    public static final LanczosKernel INSTANCE;
    public static final float[] weights;

    public final double lanczos(double distance) {
        // Distances below 0 or at or past the cutoff give 0, so callers must pass non-negative
        // distances. The second factor maps the cutoff to 1.2196698912665045.
        return !(distance < (double)0.0F) && !(distance >= 3.238315484166236) ? this.sinc(distance / 0.9812505837223707) * this.sinc(distance / 3.238315484166236 * 1.2196698912665045) : (double)0.0F;
    }

    public final double sinc(double value) {
        double abs = Math.abs(value);
        // Returns the limit value 1 near zero to avoid dividing by a tiny piX.
        if (abs < 1.0E-8) {
            return (double)1.0F;
        } else {
            double piX = 3.141592653589793 * abs;
            // Computes 2·J1(πx)/(πx), which tends to 1 as x approaches 0 and so matches the early
            // return.
            return this.sinSeries(piX) * (double)2.0F / piX;
        }
    }

    /** Series expansion of the first-order Bessel function J1. */
    public final double sinSeries(double x) {
        if (x == (double)0.0F) {
            return (double)0.0F;
        } else {
            double halfX = Math.abs(x) / (double)2.0F;
            double quarterXSq = halfX * halfX;
            double term = halfX;
            double sum = halfX;

            for(int n = 1; n < 41; ++n) {
                // Each term is the previous one times −(x/2)²/(n(n+1)), which follows the J1 power
                // series. At most 40 terms are added, stopping once a term falls to 1e-15 of the
                // sum.
                term *= -quarterXSq / (double)(n * (n + 1));
                sum += term;
                if (Math.abs(term) <= Math.abs(sum) * 1.0E-15) {
                    break;
                }
            }

            // J1 is odd, so the series runs on |x| and the sign is restored here.
            if (x < (double)0.0F) {
                sum = -sum;
            }

            return sum;
        }
    }

    public final int tapsForScale(double scale) {
        // Written as a negation so that NaN, zero and negative scales all throw.
        if (!(scale > 0.0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Scales below 1 count as 1. Scale 1 gives ceil(3.238…) = 4 taps and scale 2 gives 7;
        // scale 3 would give 10 but is clamped to 8.
        return RangesKt.coerceIn((int) Math.ceil(Math.max(scale, 1.0) * 3.238315484166236), 1, 8);
    }

    public final float[] getWeights() {
        // Returns the shared array itself, so writes through it change the table every caller
        // sees.
        return weights;
    }

    static {
        LanczosKernel kernel = new LanczosKernel();
        INSTANCE = kernel;
        // 64 kernel samples spanning the support radius.
        float[] table = new float[64];
        for (int i = 0; i < 64; i++) {
            // Entry 0 is 1.0 because both factors are 1 at distance 0, and entry 63 falls at the
            // cutoff.
            table[i] = (float) INSTANCE.lanczos(i * 3.238315484166236 / 63.0);
        }
        weights = table;
    }
}
