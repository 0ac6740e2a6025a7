/*
 * Draws a brand wordmark and a licence dial through three abstract primitives (arc, line, type)
 * that a subclass renders, in coordinates centred on the origin with negative y upward. mark and
 * dial only compose those primitives and keep no state.
 */
package com.teltanex.access;

import java.util.Locale;

abstract class Instrument {
    static final int INK = 0xFFF4F7F9;
    static final int GOLD = 0xFFF3CF91;
    static final int MINT = 0xFF76E0CE;
    static final int DIM = 0xFFBACBD9;

    abstract void arc(float x, float y, float radius, float start, float sweep, int color, float width);

    abstract void line(float x1, float y1, float x2, float y2, int color, float width);

    abstract void type(String text, float y, int style, float size, float spacing, int color);

    /**
     * Angles are in degrees, converted before the call and narrowed to float.
     */
    static float sin(double angle) {
        return (float) Math.sin(Math.toRadians(angle));
    }

    static float cos(double angle) {
        return (float) Math.cos(Math.toRadians(angle));
    }

    void mark() {
        type("VESLX", -16, 2, 40, 3.7f, GOLD);
        type("SIMULATOR", 21, 1, 10.4f, 4.4f, INK);

        for (int sign : new int[]{-1, 1})
            line(sign * 69, 21, sign * 88, 21, 0xFFA28D68, .8f);
    }

    void dial(String tier, boolean licensed, boolean fresh, float progress) {
        arc(0, 0, 115, 0, 360, 0xFF233A4E, .7f);

        // Sixty ticks 6° apart run clockwise from the top, since x is sin and y is minus cos;
        // every fifth reaches in to radius 87 instead of 91.
        for (int i = 0; i < 60; i++) {
            double angle = i * 6.0;
            float x = sin(angle);
            float y = -cos(angle);
            boolean major = i % 5 == 0;
            float inner = major ? 87 : 91;
            line(x * 95, y * 95, x * inner, y * inner,
                    major ? 0xFF7894A3 : 0xFF395669, major ? 1.5f : .9f);
        }

        float step = 51.42857f;

        for (int i = 0; i < 7; i++) {
            float start = -90 + i * step + 2;
            arc(0, 0, 102, start, step - 4, 0xFF243F53, 3.4f);

            // Each of the seven segments shows its share of progress, clamped to 0..1: progress
            // 0.5 gives 3.5, so segments 0–2 are full, segment 3 is half and the rest are empty.
            float fill = Math.min(1, Math.max(0, progress * 7 - i));

            if (fill > 0)
                arc(0, 0, 102, start, (step - 4) * fill, MINT, 3.4f);
        }

        line(0, -118, 0, -109, GOLD, 2.6f);

        if (licensed) {
            line(-23, -9, -7, 7, MINT, 5);
            line(-7, 7, 25, -25, MINT, 5);
            type("LICENSED", 37, 1, 11, 2.2f, INK);
        } else {
            // tier must contain a space: the part before it is drawn large and the rest is drawn
            // below it in upper case.
            int split = tier.indexOf(' ');
            type("FREE TRIAL", -46, 1, 10.8f, 2.1f, MINT);
            type(tier.substring(0, split), 1, 0, 69, 0, INK);
            type(tier.substring(split + 1).toUpperCase(Locale.US), 51, 1, 10.6f, 1.6f, DIM);
        }
    }
}
