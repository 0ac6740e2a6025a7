/*
 * Reduces steady background noise in a stream of 16-bit samples by spectral subtraction. process
 * collects input into 512-sample frames that advance by 256 samples. Each full frame goes through
 * frame: window, forward fft, update of the smoothed-power history and the per-bin noise floor, a
 * gain per bin, inverse fft, and overlap-add into the caller's output. All buffers, the overlap
 * tail and the noise estimate stay in the instance between calls, so one instance serves one
 * continuous stream, and output runs 256 samples behind input.
 */
package com.teltanex.speech;

/**
 * Spectral-subtraction noise reducer: 512-point frames with 50% overlap, a square-root Hann window
 * and a noise floor tracked from the minimum of the recent smoothed power spectra.
 */
final class Denoise {
    private static final int FFT_SIZE = 512;
    private static final int HALF = FFT_SIZE / 2;
    private static final int BINS = HALF + 1;
    private static final int HISTORY = 60;
    private static final double OVER = 2d;
    /**
     * Lowest power gain a bin may keep; the amplitude gain is its square root, so no bin is scaled
     * below 0.08.
     */
    private static final double FLOOR = 0.0064d;
    /**
     * Square root of a periodic Hann window. It is applied at analysis and again at synthesis, so
     * the product is a Hann window, and copies of that window spaced 256 apart sum to exactly 1,
     * which makes overlap-add restore the signal level.
     */
    private static final double[] WINDOW = new double[FFT_SIZE];
    private static final double[] COS_TABLE = new double[HALF];
    private static final double[] SIN_TABLE = new double[HALF];

    static {
        for (int i = 0; i < FFT_SIZE; i++) {
            WINDOW[i] = Math.sqrt(0.5d - 0.5d * Math.cos((2d * Math.PI * i) / FFT_SIZE));
        }
        for (int i = 0; i < HALF; i++) {
            double angle = (2d * Math.PI * i) / FFT_SIZE;
            COS_TABLE[i] = Math.cos(angle);
            SIN_TABLE[i] = Math.sin(angle);
        }
    }

    private final double[] inBuf = new double[FFT_SIZE];
    private final double[] overlap = new double[HALF];
    private final double[] real = new double[FFT_SIZE];
    private final double[] imag = new double[FFT_SIZE];
    private final double[] smoothed = new double[BINS];
    private final double[] noiseFloor = new double[BINS];
    /**
     * Ring of the last 60 smoothed spectra, one row per frame at frameCount % 60, scanned for the
     * per-bin minimum.
     */
    private final double[][] history = new double[HISTORY][BINS];
    /**
     * The lower half of inBuf holds the previous frame's second half (zeros at first), so the
     * first frame fires after 256 inputs.
     */
    private int inFill = HALF;
    private int frameCount = 0;

    /**
     * Output length needed for a call with this many input samples: one call writes 256 samples
     * per completed frame, at most samples + 255 in all.
     */
    static int capacity(int samples) {
        return samples + FFT_SIZE;
    }

    int process(short[] input, int inputCount, short[] output) {
        int written = 0;
        for (int i = 0; i < inputCount; i++) {
            inBuf[inFill++] = input[i];
            if (inFill == FFT_SIZE) {
                written = frame(output, written);
                // Slide the newer half down so the next frame overlaps this one by 256 samples.
                System.arraycopy(inBuf, HALF, inBuf, 0, HALF);
                inFill = HALF;
            }
        }
        return written;
    }

    private int frame(short[] output, int written) {
        for (int i = 0; i < FFT_SIZE; i++) {
            real[i] = inBuf[i] * WINDOW[i];
            imag[i] = 0d;
        }
        fft(real, imag, false);

        double[] slot = history[frameCount % HISTORY];
        for (int i = 0; i < BINS; i++) {
            double power = real[i] * real[i] + imag[i] * imag[i];
            // Recursive smoothing with 30% new power and 70% old; the first frame seeds it
            // directly.
            smoothed[i] = frameCount == 0 ? power : 0.3d * power + 0.7d * smoothed[i];
            slot[i] = smoothed[i];
        }
        frameCount++;
        int known = Math.min(frameCount, HISTORY);

        for (int i = 0; i < BINS; i++) {
            if (frameCount <= 4) {
                // Too few frames for a minimum: use the mean as the initial noise estimate.
                double total = 0d;
                for (int j = 0; j < known; j++) {
                    total += history[j][i];
                }
                noiseFloor[i] = total / known;
            } else {
                double lowest = Double.MAX_VALUE;
                for (int j = 0; j < known; j++) {
                    lowest = Math.min(lowest, history[j][i]);
                }
                // The floor tracks twice the recent minimum but moves at most 5% down or 2% up per
                // frame; floor 100 becomes 95 for target 50 and 102 for target 200.
                double target = lowest * 2d;
                noiseFloor[i] = noiseFloor[i] > target
                        ? Math.max(target, noiseFloor[i] * 0.95d)
                        : Math.min(target, noiseFloor[i] * 1.02d);
            }

            double power = real[i] * real[i] + imag[i] * imag[i];
            // Subtraction with over-factor 2: power four times the floor gives 1 - 0.5, a gain of
            // about 0.707. At or below twice the floor, the gain bottoms out at 0.08. The 1e-9
            // keeps silent bins from dividing by zero.
            double keep = Math.sqrt(Math.max(1d - OVER * noiseFloor[i] / Math.max(power, 1e-9d), FLOOR));
            real[i] *= keep;
            imag[i] *= keep;
            // Mirror the gain onto the negative frequencies so the inverse stays real.
            if (i > 0 && i < HALF) {
                // These writes land at 257..511, above the bins still to be read, so the loop
                // never reads a mirrored value.
                real[FFT_SIZE - i] = real[i];
                imag[FFT_SIZE - i] = -imag[i];
            }
        }

        fft(real, imag, true);
        for (int i = 0; i < HALF; i++) {
            // Overlap-add this frame's windowed first half to the previous frame's windowed second
            // half, round, then clamp to the 16-bit range.
            long value = Math.round(overlap[i] + real[i] * WINDOW[i]);
            output[written + i] = (short) Math.max(-32768L, Math.min(32767L, value));
            overlap[i] = real[i + HALF] * WINDOW[i + HALF];
        }
        return written + HALF;
    }

    private static void fft(double[] real, double[] imag, boolean inverse) {
        // Bit-reversal permutation, with j stepped as a reversed counter; swapping only when i < j
        // moves each pair once.
        for (int i = 1, j = 0; i < FFT_SIZE; i++) {
            int bit = FFT_SIZE >> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j ^= bit;
            if (i < j) {
                double swap = real[i];
                real[i] = real[j];
                real[j] = swap;
                swap = imag[i];
                imag[i] = imag[j];
                imag[j] = swap;
            }
        }

        // Radix-2 butterflies over growing block sizes; table index i * step gives angle 2πi/size.
        // The forward pass uses the negative sine and the inverse pass the positive one.
        for (int size = 2; size <= FFT_SIZE; size <<= 1) {
            int step = FFT_SIZE / size;
            for (int start = 0; start < FFT_SIZE; start += size) {
                for (int i = 0; i < size / 2; i++) {
                    double re = COS_TABLE[i * step];
                    double im = inverse ? SIN_TABLE[i * step] : -SIN_TABLE[i * step];
                    int upper = start + i;
                    int lower = start + i + size / 2;
                    double tr = real[lower] * re - imag[lower] * im;
                    double ti = real[lower] * im + imag[lower] * re;
                    real[lower] = real[upper] - tr;
                    imag[lower] = imag[upper] - ti;
                    real[upper] += tr;
                    imag[upper] += ti;
                }
            }
        }
        // Scaling by 1/512 makes a forward-inverse pair return the input.
        if (inverse) {
            for (int i = 0; i < FFT_SIZE; i++) {
                real[i] /= FFT_SIZE;
                imag[i] /= FFT_SIZE;
            }
        }
    }
}
