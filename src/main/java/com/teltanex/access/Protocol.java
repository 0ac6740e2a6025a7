/*
 * Encodes and checks the text codes of a signed licensing scheme. A device identifier is a hash of
 * the device public key, readRequest checks the VBR1 request form that carries it, and issuer
 * loads an owner EC key from its VBPK1 form. parse strips a pasted license and splits it into
 * seven dot-separated fields. It rebuilds the canonical body through body, ties it to this device,
 * and accepts it when any given owner key verifies the ECDSA signature over message(body). active
 * and trial then judge a parsed Grant or a trial against the clock, both allowing SKEW seconds of
 * lag.
 */
package com.teltanex.access;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;

public final class Protocol {

    /**
     * Prefix an activation link may carry; clean removes it before the license text is checked.
     */
    static final String URI = "veslxbridge://activate/";

    /**
     * One week in seconds, 604800, the trial length used by trial.
     */
    static final long WEEK = 7L * 24L * 60L * 60L;
    /**
     * Seconds the device clock may lag behind an issue time or last-seen time before a check
     * fails.
     */
    static final long SKEW = 300L;

    /**
     * Lowercase hex, two characters per byte with the high nibble first; masking with 255 turns a
     * signed byte such as -81 into 175, written "af".
     */
    static String hex(byte[] b) {
        char[] h = "0123456789abcdef".toCharArray();
        StringBuilder r = new StringBuilder();
        for (byte part : b) {
            int v = part & 255;
            r.append(h[v >> 4]).append(h[v & 15]);
        }
        return r.toString();
    }

    static byte[] raw(String h) {
        // Only non-empty, even-length lowercase hex of at most 512 characters (256 bytes) passes,
        // so uppercase or odd-length input fails before any parsing.
        require(h.length() <= 512 && h.length() % 2 == 0 && h.matches("[0-9a-f]+"), "Check the complete code.");
        byte[] r = new byte[h.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
        return r;
    }

    static byte[] data(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String hash(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    static String device(PublicKey key) throws Exception {
        // The identifier is the first 32 hex characters (128 bits) of a SHA-256 over a fixed label
        // and the hex of the encoded key, the same 32-hex shape body requires for its device
        // field.
        return hash(data("VESLX/BRIDGE/DEVICE/v1/" + hex(key.getEncoded()))).substring(0, 32);
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return hex(b);
    }

    static void require(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    static String request(String value) throws Exception {
        // Appends an 8-hex checksum from a SHA-256 of "request/" plus the value, so a mistyped
        // character is caught by readRequest.
        return "VBR1-" + value + "-" + hash(data("request/" + value)).substring(0, 8);
    }

    static String readRequest(String raw) throws Exception {
        require(raw != null && raw.length() < 512, "Paste one VESLX SIMULATOR device request.");
        // Whitespace is removed first, so a code pasted across lines or with spaces still matches.
        String text = raw.replaceAll("\\s", "");
        require(text.matches("VBR1-[a-f0-9]{32}-[a-f0-9]{8}"), "Paste the complete VBR1 request.");
        // Characters 5 to 36 are the 32-hex value after "VBR1-"; rebuilding the whole request from
        // it and comparing confirms the checksum.
        String value = text.substring(5, 37);
        require(request(value).equals(text), "Device code was copied incorrectly.");
        return value;
    }

    static PublicKey issuer(String raw) throws Exception {
        require(raw.startsWith("VBPK1-"), "Issuer not enrolled.");
        // The text after the six-character prefix is hex of an X.509 encoded key, so raw caps it
        // at 256 bytes.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(raw(raw.substring(6))));
        // Only EC keys over a 256-bit field pass, which suits the SHA256withECDSA checks in parse.
        require(key instanceof ECPublicKey && ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() == 256, "Invalid owner key.");
        return key;
    }

    static String body(String type, String device, String id, long issued, long expires) {
        // Type must be L, T or R, the device 32 hex characters and the id 24 hex characters.
        require(
                type.matches("[LTR]")
                        && device.matches("[0-9a-f]{32}")
                        && id.matches("[0-9a-f]{24}"),
                "Invalid license details.");

        // Temporary licenses run at most 366 days; others carry no end.
        require(
                issued >= 1600000000L
                        && issued < 10000000000L
                        && (("T".equals(type)
                            ? expires > issued && expires - issued <= 366L * 24L * 60L * 60L
                            : expires == 0L)),
                "Check date and term.");

        // Issue times must be 10-digit seconds from 1600000000 up. For T, expires must fall after
        // issued and at most 31622400 seconds later: issued 1700000000 allows up to 1731622400. L
        // and R need expires 0. The dot-joined result is the text the signature covers.
        return "VB1." + type + "." + device + "." + id + "." + issued + "." + expires;
    }

    static byte[] message(String body) {
        // The verified bytes are a fixed label line followed by the body, so the signer must have
        // prepended the same label.
        return data("VESLX/BRIDGE/DIRECT/1\n" + body);
    }

    // Strips whitespace and the activation link prefix.
    static String clean(String raw) {
        require(raw != null && raw.length() <= 1024, "Paste a complete code.");
        String text = raw.replaceAll("\\s", "");
        // A link form is reduced to the bare license before the length and prefix checks.
        if (text.startsWith(URI)) text = text.substring(URI.length());
        // 246 characters covers the longest license: the marker, type, 32-hex device, 24-hex id,
        // 10- and 11-digit times, a 144-hex signature and six dots come to 231.
        require(text.length() <= 246 && text.startsWith("VB1."), "Use a VESLX SIMULATOR license or signed cancellation.");
        return text;
    }

    static Grant parse(String raw, String device, PublicKey[] keys) throws Exception {
        String token = clean(raw);
        // The -1 limit keeps empty trailing fields, so a blank signature still counts as the
        // seventh part instead of vanishing.
        String[] parts = token.split("\\.", -1);

        // Digits are checked here before Grant parses the times, so parseLong only sees digit
        // strings; the 144-hex cap limits the signature to 72 bytes.
        require(
                parts.length == 7
                        && parts[4].matches("[0-9]{10}")
                        && parts[5].matches("0|[0-9]{10,11}")
                        && parts[6].length() <= 144,
                "Incomplete activation code.");

        Grant grant = new Grant(token, parts);

        // body checks every field's shape and the term rules again, and rebuilds the canonical
        // text.
        String body = body(grant.type, grant.device, grant.id, grant.at, grant.until);

        // Comparing the rebuilt text with the token rejects a form that parses to the same values
        // but reads differently, such as an expiry written 01731622400, because only the canonical
        // text is signed.
        require(token.equals(body + "." + parts[6]), "Invalid format.");
        // The license must name this installation's identifier as computed by device.
        require(device.equals(grant.device), "This license belongs to another installation.");

        byte[] encoded = raw(parts[6]);

        // Any one of the trusted owner keys may have signed the license.
        boolean valid = false;
        // An empty key array leaves valid false, so the license is refused.
        for (PublicKey key : keys) {
            // Each key gets its own Signature, because initVerify binds an instance to one key.
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(message(body));
            if (verifier.verify(encoded)) {
                valid = true;
                break;
            }
        }

        require(valid, "Unrecognized owner signature.");
        return grant;
    }

    static void active(Grant grant, long now, long lastSeen, boolean revoked) {
        // R licenses and a revoked flag are refused before any clock check.
        require(!grant.type.equals("R") && !revoked, "License cancelled. Contact VESLX.");
        // Shifting now forward by SKEW lets a license issued up to 300 seconds in the device's
        // future still pass.
        long clock = now + SKEW;
        require(clock >= grant.at, "Check your date and time.");

        if (grant.type.equals("T")) {
            // A clock more than 300 seconds behind the last seen time fails.
            require(clock >= lastSeen, "Clock moved back. Check your date.");
            // Expiry is judged by the later of now and lastSeen, so winding the clock back cannot
            // stretch the term.
            require(Math.max(now, lastSeen) < grant.until, "Temporary license ended.");
        }
    }

    // The trial lasts one week from the first run, unless the clock was moved back.
    static boolean trial(long firstRun, long lastSeen, long now) {
        // Each clause closes a gap: no first run recorded, lastSeen before firstRun, or now more
        // than SKEW behind lastSeen. With firstRun 1000000 and lastSeen no later than now, the
        // trial holds up to now 1604799 and ends at 1604800.
        return firstRun > 0L
                && lastSeen >= firstRun
                && now + SKEW >= lastSeen
                && Math.max(now, lastSeen) - firstRun < WEEK;
    }

    /**
     * Holds the fields of a parsed license; parts[0] is the VB1 marker and parts[6] the signature,
     * which stays only inside token.
     */
    static class Grant {
        String token;
        String type;
        String device;
        String id;
        /**
         * Issue time in seconds.
         */
        long at;
        /**
         * Expiry in seconds, or 0 for types other than T.
         */
        long until;

        Grant(String t, String[] p) {
            token = t;
            type = p[1];
            device = p[2];
            id = p[3];
            at = Long.parseLong(p[4]);
            until = Long.parseLong(p[5]);
        }
    }
}
