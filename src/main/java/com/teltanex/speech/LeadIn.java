/*
 * Records the mean power of each 320-sample block of a stream, up to 552 blocks, and answers two
 * questions over them. burstBefore tells whether loud blocks came shortly before a time, and snr
 * gives the ratio of speech to ambient power for a span. feed may be called in pieces, because the
 * partial block sum and count carry over between calls. Both queries turn seconds into block
 * indices at 50 blocks per second.
 */
package com.teltanex.speech;

import java.util.Arrays;

/**
 * Keeps the mean power of each 320-sample block (50 blocks per second) for later analysis.
 */
final class LeadIn {
    private final double[] power = new double[552];
    private long energy;
    private int used;
    private int written;

    void feed(short[] samples, int count) {
        for (int i = 0; i < count; i++) {
            if (written >= power.length) {
                break;
            }
            energy += (long) samples[i] * samples[i];
            if (++used == 320) {
                power[written++] = energy / 320d;
                energy = 0L;
                used = 0;
            }
        }
    }

    boolean burstBefore(double startSeconds) {
        if (Double.isNaN(startSeconds) || startSeconds < 0d || startSeconds > 11.1d) {
            return false;
        }
        // Counts blocks ending 0.12 s before the start: 1.0 s gives 44. The 1e-5 keeps a product
        // like 43.99999 from flooring to 43.
        int end = Math.min(written, (int) Math.floor((startSeconds - 0.12d) * 50d + 1e-5d));
        if (end < 8) {
            return false;
        }
        int begin = Math.max(0, end - 50);
        double[] floor = Arrays.copyOfRange(power, begin, end);
        Arrays.sort(floor);
        // The threshold is five times the 30th-percentile block of the last 50 blocks or fewer,
        // and never under 14400; four or more blocks above it count as a burst.
        double threshold = Math.max(14400d, 5d * floor[(int) ((floor.length - 1) * 0.30d)]);
        int loud = 0;
        for (int i = begin; i < end; i++) {
            if (power[i] > threshold) {
                loud++;
            }
        }
        return loud >= 4;
    }

    double snr(double start, double end) {
        // The span is widened by 0.1 s on each side: start 1.0 and end 2.0 give blocks 45 to 105.
        int first = (int) Math.floor((start - 0.1d) * 50d);
        int last = (int) Math.ceil((end + 0.1d) * 50d);
        if (Double.isNaN(start) || Double.isNaN(end) || last <= first) {
            return Double.NaN;
        }
        int bodyStart = Math.max(0, Math.min(first, written));
        int bodyEnd = Math.min(last, written);
        int before = Math.max(0, bodyStart);
        int after = Math.max(0, written - bodyEnd);
        // Needs at least 10 ambient blocks and 5 speech blocks; a span reaching past the recorded
        // blocks shrinks or empties the body.
        if (before + after < 10 || bodyEnd - bodyStart < 5) {
            return Double.NaN;
        }
        // Ambient level: median of the blocks outside the speech span.
        double[] ambient = new double[before + after];
        int slot = 0;
        for (int i = 0; i < before; i++) {
            ambient[slot++] = power[i];
        }
        for (int i = bodyEnd; i < written; i++) {
            ambient[slot++] = power[i];
        }
        Arrays.sort(ambient);
        double noise = Math.max(1d, ambient[ambient.length / 2]);
        // Speech level: mean of the louder half of the blocks inside the span.
        double[] speech = Arrays.copyOfRange(power, bodyStart, bodyEnd);
        Arrays.sort(speech);
        double total = 0d;
        int count = 0;
        for (int i = speech.length / 2; i < speech.length; i++) {
            total += speech[i];
            count++;
        }
        double signal = (total / count) - noise;
        // The result is in decibels; speech no louder than the ambient median reports -20.
        return signal <= 0d ? -20d : 10d * Math.log10(signal / noise);
    }
}
