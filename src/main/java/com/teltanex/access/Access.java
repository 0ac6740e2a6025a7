/*
 * Builds the installation's license and trial state from a device key pair managed by Keys and a
 * signed record in shared preferences. The constructor checks the package signature and loads or
 * creates the key pair. It then verifies the record's ECDSA signature and its seven pipe-separated
 * fields, and advances a high-water clock. After that it evaluates any stored token through
 * Protocol, falling back to the trial window. begin, apply and save change start, high, token and
 * revoked and rewrite the record; save refuses to write if the stored record changed after this
 * instance read it, so each writer should use a freshly constructed Access.
 */
package com.teltanex.access;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

// Installation-bound license and trial state, kept as a signed local record.
final class Access {
    static final String APP = "com.teltanex.simulator", GAME = "com.godot.game.GodotApp";
    static final String ALIAS = "vb.install.1";
    /**
     * One public key per entry of Pins.ISSUERS, filled in the constructor; an empty array makes
     * review refuse keys, and Gate then offers only the device-code request.
     */
    final PublicKey[] trusted = new PublicKey[Pins.ISSUERS.length];
    final SharedPreferences pref;
    final KeyPair pair;
    final String device;
    /**
     * old is the record text as read or last written; save compares it with storage to detect
     * another writer and to skip identical rewrites.
     */
    String token = "", old = "", reason = "";
    Set<String> revoked = new TreeSet<>();
    /**
     * Times are epoch seconds. start is 0 before a trial is claimed and -1 when the key exists but
     * the record is missing; high is the largest clock value seen, so setting the wall clock back
     * does not extend a trial or a timed license.
     */
    long start, high, now, elapsed; int boot; boolean allowed, licensed;
    private Protocol.Grant verified;

    /**
     * create permits generating a new key pair, but only while no record is stored; an existing
     * record without its key fails.
     */
    Access(Context cx, boolean create) throws Exception {
        check(cx);
        for (int i = 0; i < trusted.length; i++) trusted[i] = Protocol.issuer(Pins.ISSUERS[i]);
        pref = cx.getSharedPreferences("vb.activation", 0);
        old = pref.getString("data", "");
        boolean exists = Keys.exists(ALIAS);
        Protocol.require(exists || (create && old.isEmpty()), "Installation key unavailable. Contact VESLX.");
        pair = exists ? Keys.get(ALIAS) : Keys.create(ALIAS, false);
        Keys.prove(pair);
        device = Protocol.device(pair.getPublic());
        // elapsedRealtime counts from boot and ignores wall-clock changes, which lets the next run
        // measure real time that passed.
        now = System.currentTimeMillis() / 1000; elapsed = SystemClock.elapsedRealtime() / 1000;
        boot = boot(cx);

        if (!old.isEmpty()) {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(pair.getPublic()); s.update(Protocol.data(old));
            Protocol.require(s.verify(Protocol.raw(pref.getString("sig", ""))), "Invalid local record. Contact VESLX.");
            // The -1 limit keeps trailing empty fields, so an empty token or revoked list still
            // gives exactly seven parts.
            String[] p = old.split("\\|", -1);
            Protocol.require(p.length == 7 && device.equals(p[0]), "Installation mismatch.");
            start = Long.parseLong(p[1]); high = Long.parseLong(p[2]); token = p[3];
            if (!p[4].isEmpty()) revoked.addAll(Arrays.asList(p[4].split(",")));
            long e = Long.parseLong(p[5]);
            // On the same boot, time elapsed since the last save is added to high: saved elapsed
            // 1000 and current 4600 advance high by 3600 even if the wall clock went back; a
            // different or unknown boot count adds nothing.
            if (boot >= 0 && Integer.parseInt(p[6]) == boot && elapsed >= e) high += elapsed - e;
        } else if (exists) { start = -1; reason = "Local trial record unavailable. Activate with your license."; }
        if (start > 0 || !token.isEmpty()) high = Math.max(high, now);
        if (!token.isEmpty()) {
            try {
                Protocol.Grant g = Protocol.parse(token, device, trusted);
                // Any exception from parsing or the activity check leaves licensed false, so the
                // trial evaluation below still runs.
                Protocol.active(g, now, high, revoked.contains(g.id)); reason = term(g); verified = g; allowed = licensed = true;
            } catch (Exception e) { reason = e instanceof IllegalArgumentException ? e.getMessage() : "License check failed."; }
        }
        if (!licensed && start > 0) {
            allowed = Protocol.trial(start, high, now);
            if (allowed) reason = remaining();
            else if (token.isEmpty()) reason = now + 300 < high ? "Check the date and time." : "Your free trial has ended.";
        }
        // Writes the first record for a new key, and refreshes an existing record only while the
        // clock is at most 300 s behind high, so a clock set well back is not written into the
        // record.
        if (!exists || (!old.isEmpty() && high != 0 && now + 300 >= high)) save();
    }

    static String term(Protocol.Grant g) {
        // "L" shows Lifetime; any other type formats g.until, given in seconds, in the device's
        // time zone with English month names.
        return g.type.equals("L") ? "Lifetime" : "Until " + new SimpleDateFormat("dd MMM yyyy, HH:mm z", Locale.ENGLISH).format(new Date(g.until * 1000L));
    }

    String licenseId() { return verified == null ? "" : verified.id; }

    String status() {
        // Splitting on the comma drops the time and zone, leaving only the date part of the Until
        // text.
        if (verified != null && licensed) return "LICENSED|" + term(verified).split(",")[0];
        return allowed ? "TRIAL" : "CHECK";
    }

    // Share of the 7-day trial left, in whole days while at least one day remains.
    float trialFraction() {
        if (licensed || start == 0) return 1f;
        // Measured against the later of high and now. With 3.5 days left, (302400 + 59) / 86400 =
        // 3, giving 3/7.
        long left = start + 604800 - Math.max(high, now);
        if (left >= 86400) return Math.min(7, (left + 59) / 86400) / 7f;
        // Under one day the share is linear in seconds of the whole week, and never below zero.
        return Math.max(0, left) / 604800f;
    }

    String remaining() {
        // Rounds up to whole minutes with a minimum of 1, then uses the largest fitting unit:
        // 90000 s gives m = 1501, which is "1 day left"; 7200 s gives 120 minutes, which is "2
        // hours left". It counts from high, not now.
        long m = Math.max(1, (start + 604800 - high + 59) / 60), n = m >= 1440 ? m / 1440 : m >= 60 ? m / 60 : m;
        String u = m >= 1440 ? "day" : m >= 60 ? "hour" : "minute"; return n + " " + u + (n == 1 ? "" : "s") + " left";
    }

    static void check(Context cx) throws Exception {
        // Rejects a different package name, then requires exactly one signing certificate whose
        // Protocol.hash matches a fixed value.
        Protocol.require(APP.equals(cx.getPackageName()), "Install the original VESLX SIMULATOR app.");
        android.content.pm.Signature[] s = cx.getPackageManager()
            .getPackageInfo(APP, PackageManager.GET_SIGNATURES).signatures;
        Protocol.require(s.length == 1 && Protocol.hash(s[0].toByteArray()).equals("d838e84f44c3b306fc55817b3252ba38a96170d5fa82e6d58dd5b368adfb271f"), "Check the installation signature.");
    }

    /**
     * Reads the boot count setting by reflection; -1 on any failure turns off the elapsed-time
     * carry-over in the constructor.
     */
    static int boot(Context cx) {
        try {
            return (Integer) Class.forName("android.provider.Settings$Global")
                .getMethod("getInt", ContentResolver.class, String.class)
                .invoke(null, cx.getContentResolver(), "boot_count");
        } catch (Exception e) { return -1; }
    }

    void begin() throws Exception {
        // Only an installation with no trial and no token, whose clock lies between fixed
        // epoch-second bounds, can start a trial.
        Protocol.require(start == 0 && token.isEmpty() && now >= 1700000000L && now < 10000000000L, "Check your clock or activation.");
        start = high = now; save();
    }

    /**
     * Checks a code without storing it. "R" grants are cancellations and skip the activity check.
     * A timed "T" grant is refused over a current license unless that license is also timed and
     * ends no later.
     */
    Protocol.Grant review(String input) throws Exception {
        Protocol.require(trusted.length > 0, "Trial build. Install the paired update before activating.");
        Protocol.Grant g = Protocol.parse(input, device, trusted);
        if (!g.type.equals("R")) {
            Protocol.active(g, now, high, revoked.contains(g.id));
            if (licensed && g.type.equals("T")) {
                Protocol.Grant current = Protocol.parse(token, device, trusted);
                Protocol.require(current.type.equals("T") && g.until >= current.until, "Keep your existing longer license.");
            }
        }
        return g;
    }

    void apply(String input) throws Exception {
        Protocol.Grant g = review(input);
        if (g.type.equals("R")) {
            revoked.add(g.id);
            // The fourth dot-separated part of the stored token is compared with the grant id, so
            // cancelling the installed license also clears it.
            if (!token.isEmpty() && token.split("\\.")[3].equals(g.id)) token = "";
        } else { token = g.token; high = Math.max(high, now); }
        save();
    }

    void save() throws Exception {
        Protocol.require(old.equals(pref.getString("data", "")), "Please reopen VESLX SIMULATOR.");
        // Field order must match the parser in the constructor: device, start, high, token,
        // revoked, elapsed, boot.
        String data = device + "|" + start + "|" + high + "|" + token + "|" + TextUtils.join(",", revoked) + "|" + elapsed + "|" + boot;
        if (old.equals(data)) return;
        Signature s = Signature.getInstance("SHA256withECDSA"); s.initSign(pair.getPrivate());
        s.update(Protocol.data(data));
        // old is updated only after commit succeeds, so a failed write leaves this instance
        // matching storage.
        Protocol.require(pref.edit().putString("data", data).putString("sig", Protocol.hex(s.sign())).commit(), "Unable to save activation."); old = data;
    }
}
