/*
 * Drives the access gate through the launch paths Android uses and checks that this build is
 * refused. A @Before step gives the installed package a signing certificate, launch() resolves
 * each intent to the activity the manifest names and builds it, and the tests read the screen
 * through texts() and press buttons found by button(). The Guard test launches nothing: the
 * application itself redirects the game activity as soon as it is set up.
 */
package com.teltanex.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.godot.game.GodotApp;

/** Launches Gate and the game as Android would; the installation check refuses this build. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {
    private PackageManager pm;

    @Before
    public void signed() {
        pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Signatures are set on the package's mutable info so the installation check has a
        // certificate to read; it is not one the check accepts, so the tests see refusal.
        shadowOf(pm).getInternalMutablePackageInfo(Access.APP).signatures =
            new Signature[]{new Signature("5e1f5e1f")};
    }

    private Activity launch(Intent intent) throws Exception {
        String name = pm.resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
            .setup().get();
    }

    @Test
    public void launcherShowsRefusalAndTryAgainChecksAgain() throws Exception {
        Activity gate = launch(pm.getLaunchIntentForPackage(Access.APP));
        assertTrue(gate instanceof Gate);
        String first = texts(gate.getWindow().getDecorView());
        // texts() ends each text with a bar, so these checks pin where the text ends.
        assertTrue(first, first.contains("Check installation|"));
        assertTrue(first, first.contains("Check the installation signature.|"));
        button(gate.getWindow().getDecorView(), "Try again").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Try again runs the same check, so once the looper drains, the screen text must match the
        // first exactly.
        assertEquals(first, texts(gate.getWindow().getDecorView()));
    }

    @Test
    public void deepLinkReachesTheSameCheck() throws Exception {
        Activity gate = launch(new Intent(Intent.ACTION_VIEW,
            Uri.parse("veslxbridge://activate/VB1.L.00")).addCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(gate instanceof Gate);
        assertTrue(texts(gate.getWindow().getDecorView()).contains("Check the installation signature."));
    }

    @Test
    public void guardSendsResumedGameBackToGate() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Guard);
        Activity game = Robolectric.buildActivity(GodotApp.class).setup().get();
        // The game is sent to Gate and finished, with the status left at CHECK, no trial time and
        // open access off.
        assertEquals(Gate.class.getName(),
            shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
        assertEquals("CHECK", Guard.licenseStatus());
        assertEquals("", Guard.trialRemaining());
        assertFalse(Guard.openAccess());
    }

    private static String texts(View view) {
        // An invisible view drops its whole subtree; button labels are included, since Button is a
        // TextView.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * Searches depth-first and returns the first match in child order, or null when no button
     * carries the label, so a caller's performClick would then throw.
     */
    private static Button button(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }
}
