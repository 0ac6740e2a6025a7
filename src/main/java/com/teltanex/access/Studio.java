/*
 * Restyles the shared panel screens into a dark, centred layout with bundled fonts and hand-drawn
 * artwork. base rebuilds the window each time welcome or start runs: a FrameLayout holding a
 * ScrollView that holds the vertical root, topped by a logo Face. Later calls such as center,
 * deviceCode, details and end then append to that fresh root in call order. The text, field and
 * button overrides apply the loaded typefaces and state backgrounds, and button adds a Glyph icon
 * to three labels. Face draws either the logo or a dial through an Instrument whose canvas field
 * is set only during onDraw.
 */
package com.teltanex.access;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

class Studio extends Panel {
    /**
     * Filled lazily by face: index 0 body, 1 strong, 2 mark.
     */
    private Typeface[] fonts;
    /**
     * Set by base for short screens or large font scales; it shrinks spacers and artwork.
     */
    private boolean compact;

    static final int PALE = 0xFFF3CF91;
    static final int SOFT = 0xFFA9BDCB;
    
    /**
     * Each asset font loads once. A font that fails falls back by role to the default, bold
     * default or serif face, so role must be 0, 1 or 2.
     */
    private Typeface face(int role) {
        if (fonts == null) {
            fonts = new Typeface[3];
            String[] names = {"body", "strong", "mark"};
            for (int i = 0; i < fonts.length; i++) {
                try {
                    fonts[i] = Typeface.createFromAsset(getAssets(), "studio/" + names[i] + ".ttf");
                } catch (RuntimeException ignored) {
                    fonts[i] = i == 2 ? Typeface.SERIF : i == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
                }
            }
        }
        return fonts[role];
    }

    @Override TextView text(String value, int dp, int color, boolean strong) {
        TextView view = super.text(value, dp, color, strong);
        view.setTypeface(face(strong ? 1 : 0));
        return view;
    }

    void space(int dp, float share) {
        // The weight lets spacers share any leftover height, which exists because the scroll view
        // fills the viewport. Weighted gaps spread content on tall screens and keep their dp
        // height when nothing is left over.
        root.addView(new View(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(dp), share));
    }

    void center(String value, int dp, int color, boolean strong, int below) {
        TextView view = text(value, dp, color, strong);
        view.setGravity(Gravity.CENTER);
        put(root, view, below);
    }
    
    private void base(boolean open) {
    	// Clearing back drops a Back action left from an earlier screen; backTo sets it again.
    	back = null;
    	// The window resizes for the keyboard so fields stay reachable, and the keyboard starts
    	// hidden.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundColor(BG);
        screen.setFitsSystemWindows(true);
        page = new ScrollView(this);
        page.setVerticalScrollBarEnabled(false);
        page.setFillViewport(true);
        // root and col both point at the new layout, so content added through either lands on this
        // screen.
        root = col = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        
        int width = getResources().getConfiguration().screenWidthDp;
        int height = getResources().getConfiguration().screenHeightDp;
        compact = height < 690 || getResources().getConfiguration().fontScale > 1.22f;
        // Side padding is 20dp below 355dp of width, else 28dp.
        int stage = dp(width < 355 ? 20 : 28);
        root.setPadding(stage, 0, stage, dp(18));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        page.addView(root, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // On screens wider than 500dp the column is held to 464dp and centred.
        screen.addView(page, new FrameLayout.LayoutParams(width > 500 ? dp(464) : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        setContentView(screen);
        
        // The opening screen gets a weighted top spacer that pushes content down; other screens
        // keep a fixed 18dp gap.
        space(open && !compact ? 30 : 18, open ? 1 : 0);
        // Logo height is 76dp on the opening screen, 59dp when it is also compact, and 47dp on
        // other screens.
        root.addView(new Face(true, false, false, "", 0), LinearLayout.LayoutParams.MATCH_PARENT, dp(open ? (compact ? 59 : 76) : 47));
    }
    
    /**
     * Icon drawn on a 24-unit grid scaled to its bounds, 21dp square as set here.
     */
    private final class Glyph extends Drawable {
        final int kind, color;
        Glyph(int kind, int color) {
            this.kind = kind;
            this.color = color;
            setBounds(0, 0, dp(21), dp(21));
        }
        @Override public void draw(Canvas pen) {
            // save and restoreToCount undo the translate and scale, so the canvas is left as it
            // was received.
            int save = pen.save();
            Rect box = getBounds();
            pen.translate(box.left, box.top);
            // Scaling 21dp bounds by width/24 lets the fixed coordinates below fill the box.
            pen.scale(box.width() / 24f, box.height() / 24f);
            Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
            brush.setColor(color);
            brush.setStrokeWidth(1.8f);
            brush.setStrokeCap(Paint.Cap.ROUND);
            brush.setStrokeJoin(Paint.Join.ROUND);
            Path shape = new Path();
            if (kind == 1) {
                // Play triangle.
                shape.moveTo(6, 4);
                shape.lineTo(20, 12);
                shape.lineTo(6, 20);
                shape.close();
                brush.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                // Key.
                brush.setStyle(Paint.Style.STROKE);
                // Ring of the key head, then the shaft and two teeth as separate strokes.
                pen.drawCircle(16, 8, 5.6f, brush);
                shape.moveTo(12, 12);
                shape.lineTo(3, 21);
                shape.moveTo(5, 19);
                shape.lineTo(7.6f, 21.6f);
                shape.moveTo(8, 16);
                shape.lineTo(10, 18);
            }
            pen.drawPath(shape, brush);
            pen.restoreToCount(save);
        }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter value) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    void welcome(String mode, String detail, float fraction, boolean fresh) {
        base(true);
        // Only the exact mode strings LICENSED and FREE TRIAL draw a dial; any other mode shows
        // the detail as large text.
        boolean paid = "LICENSED".equals(mode);
        space(compact ? 12 : 22, 1.15f);
        if (paid || "FREE TRIAL".equals(mode)) {
            // The trial dial is larger, 244dp or 196dp when compact, against 146dp or 112dp for
            // the licensed one.
            int diameter = paid ? (compact ? 112 : 146) : (compact ? 196 : 244);
            root.addView(new Face(false, paid, fresh, detail, fraction), LinearLayout.LayoutParams.MATCH_PARENT, dp(diameter));
            if (paid) center(detail, 22, WHITE, true, 14);
        } else {
            center(detail, 25, WHITE, true, 16);
        }
    }

    void deviceCode(String code) {
        TextView view = text(code, 14, TEAL, true);
        view.setTypeface(Typeface.MONOSPACE);
        view.setGravity(Gravity.CENTER);
        view.setBackground(tile(0xFF0E2333, 0xFF0E2333, 12, 0xFF274355));
        pad(view, 14, 14);
        put(root, view, 21);
    }

    void details(String detail) { center(detail, 13, SOFT, false, 8); }
    void beforeActions() { space(compact ? 14 : 24, 1.2f); }
    void end(String version) {
        // This bottom spacer has the largest weight, 1.35, so most spare height gathers above the
        // footer.
        space(compact ? 18 : 24, 1.35f);
        center("VESLX Maritime   ·   v" + version, 11, 0xFF96AFBF, false, 0);
        center("Training and familiarisation aid only. Not an approved STCW simulator and not for navigation.", 11, 0xFF96AFBF, false, 5);
    }
    @Override void start(String title, String sub) {
        // Passing false to base gives the smaller logo and a fixed top gap.
        base(false);
        center(title, 11, TEAL, true, compact ? 20 : 29);
        center(sub, 24, WHITE, true, 8);
    }
    /**
     * Sets col back to root. The title is not shown, and an empty sub adds nothing.
     */
    @Override void card(String title, String sub) { col = root; if (!sub.isEmpty()) put(root, text(sub, 16, WHITE, true), 22); }
    @Override void hint(String value) { TextView view = text(value, 13, SOFT, false); view.setLineSpacing(dp(2), 1.07f); append(view, 8); }
    /**
     * The weighted spacer pushes the Back button toward the bottom when height remains.
     */
    @Override void backTo(Runnable action) { back = action; space(12, 1); action("Back", false, view -> action.run()); }
    @Override EditText field(String hint, int editor) {
        EditText view = super.field(hint, editor);
        view.setTypeface(face(0));
        view.setTextSize(14);
        view.setMinHeight(dp(52));
        return view;
    }

    @Override Button button(String label, boolean strong, View.OnClickListener action) {
        Button button = super.button(label, strong, action);
        button.setTypeface(face(1));
        button.setTextSize(strong ? 16 : 14);
        button.setMinHeight(dp(strong ? 56 : 52));
        button.setMinimumWidth(0);
        button.setMinWidth(0);
        // Back and Clear code get no fill and no border (colour 0) and soft text.
        boolean quiet = label.equals("Back") || label.equals("Clear code");
        int ink = strong ? 0xFF0B1B29 : quiet ? SOFT : 0xFFCBF2EF;
        int fill = strong ? PALE : quiet ? 0 : 0xFF0E2333;
        int line = strong ? PALE : quiet ? 0 : 0xFF274355;
        StateListDrawable state = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so pressed comes before focused, and
        // the empty state set, which matches everything, must come last.
        state.addState(new int[]{android.R.attr.state_pressed}, shape(strong ? 0xFFDCB576 : 0xFF24495B));
        state.addState(new int[]{android.R.attr.state_focused}, tile(fill, fill, 12, WHITE));
        state.addState(new int[0], tile(fill, fill, 12, line));
        button.setBackground(state);
        button.setTextColor(ink);
        pad(button, 12, 11);
        if (label.equals("Open simulator") || label.equals("Start free trial") || label.equals("Send device code")) {
            // The two start labels get the play glyph and the send label gets the key glyph, drawn
            // in the button ink when the button is strong.
            button.setCompoundDrawables(new Glyph(label.equals("Open simulator") || label.equals("Start free trial") ? 1 : 2, strong ? ink : TEAL), null, null, null);
            button.setCompoundDrawablePadding(dp(5));
            // Left padding of 18dp plus the 21dp icon and the 5dp gap makes 44dp, which matches
            // the right padding so the label stays centred.
            button.setPadding(dp(18), dp(11), dp(44), dp(11));
        }
        return button;
    }

    final class Face extends View {
        final boolean logo;
        final String value;
        final boolean paid;
        final boolean fresh;
        final float fraction;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        /**
         * Draws with this view's paint onto target, which holds a canvas only while onDraw runs.
         */
        final Instrument art = new Instrument() {
            void stroke(int color, float width) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(color);
                p.setStrokeWidth(width);
            }

            @Override void line(float x1, float y1, float x2, float y2, int color, float width) {
                stroke(color, width);
                target.drawLine(x1, y1, x2, y2, p);
            }

            @Override void arc(float cx, float cy, float radius, float start, float sweep, int color, float width) {
                stroke(color, width);
                // The arc's bounding box is the square around the centre, and start and sweep are
                // in degrees, as Canvas expects.
                target.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), start, sweep, false, p);
            }

            // Draws the text centred horizontally, letter by letter with extra tracking.
            @Override void type(String text, float y, int role, float size, float track, int color) {
                p.setColor(color);
                p.setStyle(Paint.Style.FILL);
                p.setTypeface(face(role));
                p.setTextSize(size);
                float[] advance = new float[text.length()];
                p.getTextWidths(text, advance);
                // Width is the sum of the glyph advances plus one track per gap, and starting at
                // minus half centres the run on x = 0. For three glyphs of 10 with track 2, the
                // total is 34 and drawing starts at -17.
                float total = (text.length() - 1) * track;
                for (float part : advance) total += part;
                Rect box = new Rect();
                p.getTextBounds("H", 0, 1, box);
                float x = -total / 2;
                for (int i = 0; i < text.length(); i++) {
                    // Offsetting by the centre of the H bounds puts the middle of capital height
                    // on y, rather than the baseline.
                    target.drawText(text, i, i + 1, x, y - box.exactCenterY(), p);
                    x += advance[i] + track;
                }
            }
        };
        Canvas target;

        Face(boolean logo, boolean paid, boolean fresh, String value, float fraction) {
            super(Studio.this);
            this.logo = logo;
            this.value = value;
            this.paid = paid;
            this.fresh = fresh;
            this.fraction = fraction;
            // The spoken description is the logo name, "Licensed", or the trial with its detail
            // text.
            setContentDescription(logo ? "VESLX Simulator" : paid ? "Licensed" : "Free trial, " + value);
        }

        @Override protected void onDraw(Canvas pen) {
            super.onDraw(pen);
            int save = pen.save();
            target = pen;
            // The origin moves to the view centre, which suits type, since type centres its text
            // on x = 0.
            pen.translate(getWidth() / 2f, getHeight() / 2f);
            // The scale fits a 206 by 72 design box for the logo, or a 244 square for the dial,
            // using the tighter axis. A 412 by 144 view gives a logo scale of 2.
            float scale = Math.min(getWidth() / (logo ? 206f : 244f), getHeight() / (logo ? 72f : 244f));
            pen.scale(scale, scale);

            if (logo) art.mark(); else art.dial(value, paid, fresh, fraction);
            // Clearing target means art holds no canvas between draws.
            target = null;
            pen.restoreToCount(save);
        }
    }
}
