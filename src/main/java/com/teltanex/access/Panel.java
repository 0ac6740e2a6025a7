/*
 * Base activity that builds every screen in code: start replaces the whole content view with a
 * scrolling column and header, card opens a bordered section, and the label, field and action
 * helpers append to whichever column col points at. footer and backTo return col to root, so they
 * must come after the cards they close. The class also wraps the clipboard, sharing, confirmation
 * dialogs and error toasts, and draws a small compass icon for the header.
 */
package com.teltanex.access;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

class Panel extends Activity {
    /**
     * Colours are ARGB with full alpha.
     */
    static final int TEAL = 0xFF78E3D2, GOLD = 0xFFF3D17A, WHITE = 0xFFEFF7FA, DIM = 0xFFA7BFCD, BG = 0xFF071421, CARD = 0xFF142935, LINE = 0xFF28414E;
    /**
     * root is the column inside the scroll view; col is where append puts views, either root or
     * the card opened last.
     */
    LinearLayout root, col;
    ScrollView page;
    /**
     * Set by backTo and cleared by start, so a screen without a Back button falls through to the
     * system back action.
     */
    Runnable back;
    TextView status;

    /**
     * Converts density-independent units to pixels, rounding: at density 2.75, 16 gives 44.
     */
    int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    /**
     * Gradient from a to b, top-left to bottom-right, with rounded corners and a 1dp border in
     * color.
     */
    GradientDrawable tile(int a, int b, int radius, int color) {
        var gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{a, b});
        gradient.setCornerRadius(dp(radius));
        gradient.setStroke(dp(1), color);
        return gradient;
    }

    GradientDrawable shape(int color) {
        return tile(color, color, 12, LINE);
    }

    void pad(View view, int horizontal, int vertical) {
        view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
    }

    LinearLayout line() {
        var value = new LinearLayout(this);
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setOrientation(LinearLayout.HORIZONTAL);
        return value;
    }

    void put(LinearLayout parent, View view, int top) {
        // Each child spans the column.
        var params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        parent.addView(view, params);
    }

    void append(View view, int top) {
        put(col, view, top);
    }

    TextView text(String value, int size, int color, boolean bold) {
        var view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(dp(1), 1.03f);
        view.setIncludeFontPadding(false);
        if (bold)
            view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    TextView label(String value, int size, int color, boolean bold) {
        var view = text(value, size, color, bold);
        append(view, 8);
        return view;
    }

    void hint(String value) {
        label(value, 14, DIM, false);
    }

    void section(String value) {
        label(value, 12, TEAL, true).setPadding(0, dp(5), 0, 0);
    }

    /**
     * Must run before card or any append, since it creates root and col; each call drops the
     * previous screen's views and its Back target.
     */
    void start(String kicker, String title) {
        back = null;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        var screen = new FrameLayout(this);
        screen.setBackgroundColor(BG);
        screen.setFitsSystemWindows(true);
        page = new ScrollView(this);
        page.setVerticalScrollBarEnabled(false);
        root = col = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(13), dp(16), dp(34));
        page.addView(root, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        int width = getResources().getDisplayMetrics().widthPixels;
        // On screens wider than 620dp the column is held to 560dp and centred; narrower screens
        // use the full width.
        screen.addView(page, new FrameLayout.LayoutParams(
                width > dp(620) ? dp(560) : LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        setContentView(screen);

        var brand = line();
        append(brand, 0);
        brand.addView(new Dial(), dp(40), dp(40));
        var name = text("VESLX", 18, WHITE, true);
        name.setPadding(dp(10), 0, 0, 0);
        brand.addView(name, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The badge text depends only on whether the package name ends in .owner.
        var badge = text(getPackageName().endsWith(".owner") ? "OWNER" : "SIMULATOR", 11, TEAL, true);
        badge.setBackground(shape(0xFF102431));
        pad(badge, 10, 6);
        brand.addView(badge);

        var head = line();
        append(head, 15);
        head.setBackground(tile(0xFF0C222F, 0xFF14435E, 21, 0xFF305264));
        pad(head, 16, 16);
        var copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        head.addView(copy, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        put(copy, text(kicker, 11, GOLD, true), 0);
        put(copy, text(title, 24, WHITE, true), 6);
    }

    /**
     * Until the next card, footer or backTo, appended views go into this card rather than into
     * root.
     */
    void card(String number, String title) {
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(tile(0xFF152B38, 0xFF10202A, 18, LINE));
        pad(col, 15, 15);
        put(root, col, 13);

        var head = line();
        append(head, 0);
        // An empty number means no gold badge and no gap before the title.
        if (!number.isEmpty()) {
            var badge = text(number, 14, 0xFF201704, true);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(tile(GOLD, 0xFFD8A640, 15, GOLD));
            head.addView(badge, dp(28), dp(28));
        }
        var cardTitle = text(title, 17, WHITE, true);
        cardTitle.setPadding(number.isEmpty() ? 0 : dp(10), 0, 0, 0);
        head.addView(cardTitle, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    void footer(String value) {
        col = root;
        var note = label(value, 12, DIM, false);
        pad(note, 3, 7);
        note.setGravity(Gravity.CENTER);
    }

    /**
     * The Back button is added to root below the last card, and the same target also handles the
     * system back action.
     */
    void backTo(Runnable target) {
        back = target;
        col = root;
        action("‹   Back", false, v -> target.run());
    }

    @Override
    public void onBackPressed() {
        if (back != null)
            back.run();
        else
            super.onBackPressed();
    }

    EditText field(String hint, int limit) {
        var edit = new EditText(this);
        edit.setHint(hint);
        edit.setHintTextColor(DIM);
        edit.setTextColor(WHITE);
        edit.setTextSize(15);
        var states = new StateListDrawable();
        // The focused state is added first because a StateListDrawable uses the first matching
        // entry, and the empty state set matches every state.
        states.addState(new int[]{android.R.attr.state_focused},
                tile(BG, BG, 12, GOLD));
        states.addState(new int[0], shape(BG));
        edit.setBackground(states);
        edit.setMinHeight(dp(50));
        pad(edit, 12, 12);
        // A limit above 100 makes a multi-line field showing up to three lines; the length filter
        // caps typed and pasted text alike.
        edit.setMaxLines(limit > 100 ? 3 : 1);
        edit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | (limit > 100 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        append(edit, 10);
        return edit;
    }

    Button button(String value, boolean primary, View.OnClickListener action) {
        var view = new Button(this);
        view.setText(value);
        view.setAllCaps(false);
        view.setTextSize(15);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextColor(primary ? 0xFF211707 : WHITE);
        var pressed = primary ? 0xFFD69F34 : 0xFF28556D;
        var normal = primary ? tile(0xFFF7D883, 0xFFDBA943, 12, 0xFFF0C568)
                : tile(0xFF1A3746, 0xFF142E3D, 12, 0xFF365566);
        var states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, shape(pressed));
        states.addState(new int[0], normal);
        view.setBackground(states);
        view.setMinHeight(dp(49));
        pad(view, 9, 11);
        // Touches are dropped while another window covers the button.
        view.setFilterTouchesWhenObscured(true);
        view.setOnClickListener(action);
        return view;
    }

    Button action(String value, boolean primary, View.OnClickListener listener) {
        var view = button(value, primary, listener);
        append(view, 10);
        return view;
    }

    void pair(String first, View.OnClickListener left, String second, View.OnClickListener right) {
        // A font scale above 1.15 or a width under 340dp stacks the two buttons full-width instead
        // of putting them in one row.
        if (getResources().getConfiguration().fontScale > 1.15f
                || getResources().getDisplayMetrics().widthPixels < dp(340)) {
            action(first, false, left);
            action(second, false, right);
            return;
        }
        var row = line();
        append(row, 10);
        row.addView(button(first, false, left), new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        var params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = dp(8);
        row.addView(button(second, false, right), params);
    }

    String clipboard() throws Exception {
        var manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        var clip = manager.getPrimaryClip();
        // Only the first clip item is read; an empty clipboard, empty text or more than 4,096
        // characters fails the check.
        CharSequence value = clip == null ? null
                : clip.getItemAt(0).getText();
        Protocol.require(value != null && value.length() > 0 && value.length() <= 4096,
                "Copy one message first.");
        return value.toString();
    }

    void note(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    void copy(String value) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("VESLX", value));
        note("Copied");
    }

    /**
     * Fills the field from the clipboard with a tighter 1,024-character limit than clipboard uses.
     * A missing, non-text or oversized clip, or any other failure, shows a toast instead of
     * throwing.
     */
    void paste(EditText edit) {
        try {
            var clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .getPrimaryClip();
            var value = clip == null ? null : clip.getItemAt(0).getText();
            if (value == null || value.length() > 1024)
                throw new Exception();
            edit.setText(value);
        } catch (Exception ignored) {
            note("Copy a VESLX code first.");
        }
    }

    void share(String value) {
        var intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, value);
        startActivity(Intent.createChooser(intent, "Send with"));
    }

    /**
     * Sends straight to the Messenger app. If the app is not installed or the launch is refused,
     * the text is copied instead and a toast says so.
     */
    void messenger(String value) {
        var intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .setPackage("com.facebook.orca")
                .putExtra(Intent.EXTRA_TEXT, value);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException noMessenger) {
            copy(value);
            note("Messenger unavailable. Request copied for Messenger.");
        } catch (SecurityException noAccess) {
            copy(value);
            note("Cannot open Messenger. Paste the copied request in your chat.");
        }
    }

    /**
     * action runs only on the positive button; the dialog is shown first because its buttons exist
     * only after show.
     */
    void ask(String title, String message, String confirm, Runnable action) {
        var alert = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(confirm, (dialog, which) -> action.run())
                .show();
        alert.getButton(AlertDialog.BUTTON_POSITIVE)
                .setFilterTouchesWhenObscured(true);
    }

    void error(Exception failure) {
        // Only IllegalArgumentException messages reach the user; any other failure gets a generic
        // message.
        note(failure instanceof IllegalArgumentException ? failure.getMessage()
                : "Could not finish. Check device security and try again.");
    }

    /**
     * Unix time in whole seconds.
     */
    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Needs at least six characters. It keeps the first and last six in upper case, so
     * abcdef0123456789 becomes ABCDEF  ·  456789.
     */
    static String shortId(String value) {
        return value.substring(0, 6).toUpperCase(Locale.US)
                + "  ·  "
                + value.substring(value.length() - 6).toUpperCase(Locale.US);
    }

    /**
     * Draws a compass icon scaled to the view, which is 40dp square in the header.
     */
    class Dial extends View {
        Dial() {
            super(Panel.this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            // The radius is 43% of the shorter side, and the origin moves to the centre, so all
            // drawing uses centred coordinates.
            float radius = Math.min(w, h) * .43f;
            canvas.translate(w * .5f, h * .5f);

            var paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0x497BC9DF);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            for (float scale : new float[]{.44f, .76f, 1})
                canvas.drawCircle(0, 0, radius * scale, paint);

            // Thirty-six ticks 10° apart, with every third one longer; the 36 rotations total
            // 360°, leaving the canvas at its starting angle for the needle.
            for (int i = 0; i < 36; i++) {
                float inner = i % 3 == 0 ? .85f : .94f;
                canvas.drawLine(0, -radius, 0, -radius * inner, paint);
                canvas.rotate(10);
            }

            // The needle is tilted 29° from straight up, and a thin tail line is drawn in the same
            // rotated frame.
            canvas.rotate(29);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GOLD);
            var needle = new Path();
            needle.moveTo(0, -radius * .75f);
            needle.lineTo(radius * .18f, radius * .22f);
            needle.lineTo(0, radius * .12f);
            needle.lineTo(-radius * .18f, radius * .22f);
            needle.close();
            canvas.drawPath(needle, paint);
            paint.setColor(0x9C70CBE2);
            canvas.drawLine(0, radius * .25f, 0, radius * .69f, paint);
        }
    }
}
