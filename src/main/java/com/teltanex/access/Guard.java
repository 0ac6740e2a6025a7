/*
 * Application that watches activity lifecycle events for the game class named in Access.GAME and
 * re-reads Access when it is created, on each resume and every 60 s while it stays in front. A
 * failed check on resume replaces the game with Gate. A failed timed check only shows a warning
 * and stops the timer. The published status strings are static so other code can read them, and
 * openAccess lets the running game bring up Gate in return mode.
 */
package com.teltanex.access;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

// Application-scoped lifecycle guard for the in-session gate and status line.
public final class Guard extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * foreground is read from other threads in openAccess; it is set only for a game activity that
     * passed its check.
     */
    private static volatile Activity foreground;
    private static volatile String state = "CHECK", remaining = "";
    /**
     * opening keeps repeated openAccess calls from stacking Gate activities; it is cleared when
     * the game resumes with access or the launch throws.
     */
    private static boolean opening;
    Activity current; final Handler handler = new Handler(Looper.getMainLooper());
    public static String licenseStatus() { return state; }
    public static String trialRemaining() { return "TRIAL".equals(state) ? remaining : ""; }

    static void publish(Access a) {
        remaining = a.allowed && !a.licensed ? a.remaining() : "";
        state = a.status();
    }
    /**
     * Returns false when no game activity is in front; true only means the launch was queued on
     * the UI thread.
     */
    public static boolean openAccess() {
        Activity cx = foreground; if (cx == null) return false;
        cx.runOnUiThread(() -> {
            // Checked again on the UI thread, because the activity may have paused or finished
            // after the task was posted.
            if (cx != foreground || cx.isFinishing() || opening) return;
            opening = true;
            try { cx.startActivity(new Intent(cx, Gate.class).putExtra("returnToBridge", true)); }
            catch (Exception e) { opening = false; Toast.makeText(cx, "Reopen VESLX to activate your license.", Toast.LENGTH_LONG).show(); }
        }); return true;
    }

    private boolean refresh(Activity cx) {
        // Any failure, including an unreadable record, reports CHECK and no access.
        try { Access a = new Access(cx, false); publish(a); return a.allowed; }
        catch (Exception e) { state = "CHECK"; return false; }
    }

    @Override public void onCreate() { super.onCreate(); registerActivityLifecycleCallbacks(this); }

    @Override public void onActivityResumed(Activity cx) {
        if (!Access.GAME.equals(cx.getClass().getName())) return;
        try {
            if (refresh(cx)) {
                opening = false;
                foreground = cx; current = cx;
                // Removing before posting keeps a single pending check across repeated resumes.
                handler.removeCallbacks(periodic); handler.postDelayed(periodic, 60000);
                return;
            }
        } catch (Exception ignored) {}
        cx.startActivity(new Intent(cx, Gate.class)); cx.finish();
    }
    @Override public void onActivityPaused(Activity cx) {
        // Pausing clears both references and cancels the timer, so checks run only while the game
        // is in front.
        if (foreground == cx) foreground = null;
        if (current == cx) { handler.removeCallbacks(periodic); current = null; }
    }
    @Override public void onActivityDestroyed(Activity cx) { if (foreground == cx) foreground = null; }
    @Override public void onActivityCreated(Activity cx, Bundle s) { if (Access.GAME.equals(cx.getClass().getName())) refresh(cx); }
    @Override public void onActivitySaveInstanceState(Activity cx, Bundle s) {}
    @Override public void onActivityStarted(Activity cx) {}
    @Override public void onActivityStopped(Activity cx) {}

    final Runnable periodic = new Runnable() { public void run() {
        if (current == null || current.isFinishing()) return;
        // The check is rescheduled only after it passes; a failure warns once and leaves the game
        // open.
        try { if (refresh(current)) { handler.postDelayed(this, 60000); return; } }
        catch (Exception ignored) {}
        Toast.makeText(current, "VESLX SIMULATOR access needs review. Finish this exercise before leaving.", Toast.LENGTH_LONG).show();
    } };
}
