/*
 * Launcher activity that starts the game activity or shows one of three screens, built with Studio
 * helpers: a home summary, a key-entry form and a device-code request form. Each screen or action
 * builds a fresh Access, so it reads the current stored record. entry and name are non-null only
 * while their form is shown, and that drives both the resume refresh and the saved instance state.
 * Activation takes two steps: verify reviews a pasted code and asks for confirmation, and only the
 * confirm action applies it and re-reads the record to check it was stored. The returnToBridge
 * extra, set when Guard opens Gate from the game, makes Back and launch finish this activity
 * instead of starting the game.
 */
package com.teltanex.access;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

// Launcher activity: trial, activation and device-code screens.
public final class Gate extends Studio {
    private EditText entry, name; private TextView feedback;
    /**
     * launching blocks a second launch while one is in progress; returnToBridge comes from the
     * starting intent.
     */
    private boolean launching, returnToBridge, refreshHome;

    @Override protected void onPause() {
        // Only Home has both form fields null, so only Home is rebuilt on resume, for example to
        // show trial time that passed in the background.
        refreshHome = !launching && entry == null && name == null;
        super.onPause();
    }

    // Rebuilds Home when coming back to Gate while it was showing Home.
    @Override protected void onResume() {
        super.onResume();
        if (!refreshHome) return;
        refreshHome = false;
        if (!launching && entry == null && name == null) show("");
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        returnToBridge = getIntent().getBooleanExtra("returnToBridge", false);
        String data = getIntent().getDataString();
        // After recreation an open form is rebuilt and its text restored; any failure falls
        // through to the normal screen.
        if (state != null && state.getBoolean("form")) {
            try {
                Access a = new Access(this, true);
                if (state.getBoolean("request")) request(a); else activate("", a);
                if (entry != null) entry.setText(state.getString("reply", ""));
                if (name != null) name.setText(state.getString("alias", ""));
                return;
            } catch (Exception ignored) {}
        }
        // A deep link prefills the key form only on a fresh start, only with the expected prefix
        // and at most 1024 characters; recreation ignores it.
        show(state == null && data != null && data.startsWith("veslxbridge://activate/")
            && data.length() <= 1024 ? data : "", true);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (name != null || entry != null) {
            state.putBoolean("form", true);
            state.putBoolean("request", name != null);
            if (name != null) state.putString("alias", name.getText().toString());
            if (entry != null) state.putString("reply", entry.getText().toString());
        }
    }

    void show(String code) { show(code, false); }

    void show(String code, boolean opened) {
        try {
            Access a = new Access(this, true); Guard.publish(a);
            // Order of precedence: a supplied code goes to the key form; a licensed normal open
            // goes straight to the game; an unlicensed open from the game goes to the key form;
            // everything else shows Home.
            if (!code.isEmpty()) activate(code, a);
            else if (opened && a.allowed && a.licensed && !returnToBridge) launch();
            else if (opened && returnToBridge && !a.licensed) activate("", a);
            else home(a, "");
        } catch (Exception e) {
            start("VESLX SIMULATOR", "Check installation");
            card("", "Unable to verify this device");
            hint(e instanceof IllegalArgumentException ? e.getMessage()
                : "Unlock your phone and try again. Keep the app and its data.");
            action("Try again", true, x -> show(""));
        }
    }

    void home(Access a, String notice) {
        entry = null; feedback = null; name = null;
        // claim means no trial has started and no token is stored; armed means issuer keys are
        // present; trial means access through the trial rather than a license.
        boolean claim = a.start == 0 && a.token.isEmpty(), armed = a.trusted.length > 0, trial = a.allowed && !a.licensed;
        welcome(a.licensed ? "LICENSED" : trial || claim ? "FREE TRIAL" : "ACCESS",
            a.licensed ? "This app is licensed" : claim ? "7 days" : trial ? a.remaining() : "Access required",
            a.trialFraction(), claim);
        if (!notice.isEmpty()) details(notice);
        if (a.licensed) details(a.reason + "\nLicense ID   " + shortId(a.licenseId()));
        else if (claim) details("Try 6 of 18 missions for 7 days with a trial watermark. No automatic charge. Voice control is optional.");
        else if (!trial) details(a.reason);
        else if (armed) details("6 of 18 missions included. Activate to unlock all 18 and remove the trial watermark.");
        beforeActions();
        if (a.allowed || claim) action(claim ? "Start free trial" : "Open simulator", true, x -> {
            // begin runs on a new instance built without create, so its save check matches the
            // current record; launch then re-reads and publishes the state.
            try { if (claim) new Access(this, false).begin(); launch(); } catch (Exception e) { error(e); show(""); }
        });
        if (a.licensed) action("Manage license", false, x -> activate("", a));
        else {
            if (armed && !a.allowed && !claim) action("Activate license", true, x -> activate("", a));
            // The request action is primary only when no key can be entered and neither a trial
            // nor a claim is available.
            action("Send device code", !armed && !claim && !a.allowed, x -> request(a));
            if (armed && (a.allowed || claim)) action("Activate license", false, x -> activate("", a));
            if (!armed) details("Request a key via Messenger.\nAn app update is required to enter it.");
            if (!a.allowed && !claim) action("Check again", false, x -> show(""));
        }
        end(versionLabel());
    }

    String versionLabel() {
        try {
            PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (p.versionName != null && !p.versionName.isEmpty())
                return p.versionName + " (" + p.versionCode + ")";
        } catch (Exception ignored) {}
        return "VESLX SIMULATOR";
    }

    void activate(String code, Access a) {
        // Without issuer keys no license can be entered, so the request screen is shown instead.
        if (a.trusted.length == 0) { request(a); return; }
        name = null;
        start(a.licensed ? "LICENSED  \u2022  " + a.reason : "STEP 2 OF 2",
            a.licensed ? "Manage license" : "Activate license");
        entry = null; feedback = null;
        card("", "");
        hint("Paste your key or the full VESLX reply. Review the details before confirming.");
        entry = field("License key or full reply", 4096);
        entry.setContentDescription("Activation code or message");
        entry.setText(code);
        // feedback shows review errors under the field; any edit hides it again.
        feedback = text("", 14, 0xFFFFC18C, true);
        feedback.setVisibility(View.GONE);
        append(feedback, 8);
        Button paste = action(code.isEmpty() ? "Paste & review" : "Review code", true,
            x -> { try {
                // An empty field is filled from the clipboard before review.
                if (entry.getText().toString().trim().isEmpty()) entry.setText(clipboard());
                verify(entry.getText().toString());
            } catch (Exception e) { problem(e); } });
        entry.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int n) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {
                paste.setText(s.toString().trim().isEmpty() ? "Paste & review" : "Review code");
                feedback.setVisibility(View.GONE);
            }
            public void afterTextChanged(Editable s) {}
        });
        action("Clear code", false, x -> entry.setText(""));
        action("Send device code", false, x -> request(a));
        // Back closes Gate when it was opened from the game, otherwise it returns to Home.
        backTo(() -> { if (returnToBridge) finish(); else show(""); });
    }

    void request(Access a) {
        start("STEP 1 OF 2", "Send device code");
        entry = null; feedback = null;
        card("", "");
        try { deviceCode(Protocol.request(a.device)); }
        catch (Exception e) { error(e); backTo(() -> show("")); return; }
        hint("This request includes your device code, Android platform and optional name. Send it to VESLX Maritime on Messenger (or support@vendor.example) and agree on the price and license term before paying.");
        name = field("Name or alias (optional)", 70);
        name.setContentDescription("Name or alias, optional");
        // The request text is rebuilt on each tap, so the latest name is used.
        action("Send via Messenger", true, x -> { try { messenger(Messages.requestText(name.getText().toString(), a.device)); } catch (Exception e) { error(e); } });
        pair("Copy request", x -> { try { copy(Messages.requestText(name.getText().toString(), a.device)); } catch (Exception e) { error(e); } },
            "Copy device code", x -> { try { copy(Protocol.request(a.device)); } catch (Exception e) { error(e); } });
        hint("Blank message? Copy the request and paste it in Messenger.");
        card("", "When your key arrives");
        if (a.trusted.length > 0) {
            hint("Copy our reply, return here and select Activate license. Keep this installation. Clearing app data or reinstalling changes your device code.");
            action("Activate license", false, x -> activate("", a));
        } else hint("Update this app on the same phone to enter your key. Do not uninstall or clear app data.");
        // When opened from the game, Back leads to the key form rather than Home.
        backTo(() -> { if (returnToBridge) activate("", a); else show(""); });
    }

    void problem(Exception e) {
        // Outside the key form, errors go to the generic error display.
        if (feedback == null) { error(e); return; }
        String message = e instanceof IllegalArgumentException ? e.getMessage()
            : "Unable to check this code. Copy the full message and retry.";
        feedback.setText(message);
        feedback.setVisibility(View.VISIBLE);
        // Announce the message for screen readers.
        feedback.announceForAccessibility(message);
    }

    void verify(String input) {
        try {
            String top = input.trim();
            // Two other known code prefixes are rejected with specific guidance before any
            // parsing.
            Protocol.require(!top.startsWith("VBPK1-"), "This is the CMD public code. Paste the license reply starting with VB1.");
            Protocol.require(!top.startsWith("VBR1-"), "This is your device code. Send it to VESLX and paste the VB1 reply here.");
            // The code that Messages.code extracts from the input is both reviewed and, on
            // confirm, applied.
            String code = Messages.code(input); Access a = new Access(this, false);
            Protocol.Grant g = a.review(code);
            // self is true when a cancellation targets the license installed here, which changes
            // the warning text.
            boolean cancel = g.type.equals("R"), self = g.id.equals(a.licenseId());
            String term = cancel ? (self ? "This will cancel your active license." : "This blocks the license below on this device.") + " This cannot be undone." : Access.term(g);
            ask(cancel ? "Apply cancellation?" : "Activate Simulator?",
                term + "\n\nLicense ID   " + shortId(g.id) + "\nThis device   " + shortId(a.device),
                cancel ? "Confirm cancellation" : "Activate", () -> { try {
                    // The record is re-read at confirm time; if the token changed after the
                    // review, the stale confirmation is refused.
                    Access now = new Access(this, false); Protocol.require(a.token.equals(now.token), "License changed. Review again.");
                    now.apply(code); Access after = new Access(this, false);
                    // Success is read back from storage: a cancellation must appear in revoked,
                    // and an activation must be licensed with exactly this code stored.
                    boolean ok = cancel ? after.revoked.contains(g.id) : after.licensed && after.token.equals(code);
                    Protocol.require(ok, "Reopen the app to verify your license."); Guard.publish(after);
                    home(after, cancel ? "Cancellation saved" : "\u2713   Activation successful");
                } catch (Exception e) { problem(e); } });
        } catch (Exception e) { problem(e); }
    }

    void launch() {
        if (launching) return;
        try {
            Access a = new Access(this, false); Guard.publish(a);
            // If access ended between building the screen and the tap, Home is shown instead.
            if (!a.allowed) { show(""); return; }
            launching = true;
            // From the game, finishing Gate uncovers the game activity that is still running below
            // it.
            if (returnToBridge) finish();
            else { startActivity(new Intent(this, Class.forName(Access.GAME))); finish(); }
        } catch (Exception e) { launching = false; error(e); }
    }
}
