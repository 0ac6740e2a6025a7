/*
 * Exercises the licence rules directly on Protocol, Messages, Access and Keys with two P-256 key
 * pairs generated at class load, one as the accepted owner and one as a stranger. sign() builds
 * tokens in the form the parser reads, a body, a dot and the hex ECDSA signature over
 * Protocol.message(body), and refused() asserts that a call throws with exactly the given message.
 * Times are seconds passed straight to Protocol, so each case is a worked boundary around the
 * issue time and the term end.
 */
package com.teltanex.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.TimeZone;

import org.junit.Test;

/** The rules behind the installation check, called directly with a key pair made here. */
public class RulesTest {
    /**
     * DEVICE has the 32 lowercase hex characters that Protocol.device produces; ID has 24.
     */
    static final String DEVICE = "0123456789abcdef0123456789abcdef";
    static final String ID = "00112233445566778899aabb";
    static final KeyPair OWNER = pair("secp256r1"), OTHER = pair("secp256r1");

    static KeyPair pair(String curve) {
        try {
            var generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec(curve));
            return generator.generateKeyPair();
        } catch (Exception e) { throw new AssertionError(e); }
    }

    static String sign(KeyPair pair, String body) throws Exception {
        var signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(Protocol.message(body));
        return body + "." + Protocol.hex(signer.sign());
    }

    static void refused(String message, Check check) {
        // fail() throws AssertionError, which is not an Exception, so a call that succeeds is
        // reported instead of being caught below.
        try { check.run(); fail("Expected: " + message); }
        catch (Exception e) { assertEquals(message, e.getMessage()); }
    }

    interface Check { void run() throws Exception; }

    @Test
    public void activationParsesAPastedReplyAndChecksItsTerm() throws Exception {
        String token = sign(OWNER, Protocol.body("L", DEVICE, ID, 1700000000L, 0));
        // The code is found inside a reply wrapped in other text.
        String code = Messages.code("Hello\n" + Messages.reply(token, false) + "\nThanks");
        // The token verifies with the owner key even though the stranger's key is listed first.
        var grant = Protocol.parse(code, DEVICE, new PublicKey[]{OTHER.getPublic(), OWNER.getPublic()});
        assertEquals(token, grant.token);
        assertEquals(ID, grant.id);
        Protocol.active(grant, 1700000000L, 0, false);
        assertEquals("Lifetime", Access.term(grant));
        // The activation link with whitespace around it yields the same token.
        assertEquals(token, Messages.code("  veslxbridge://activate/" + token + "\n"));

        // ID plus eight characters is as long as DEVICE but differs, so the device binding alone
        // refuses it.
        refused("This license belongs to another installation.",
            () -> Protocol.parse(token, ID + "01234567", new PublicKey[]{OWNER.getPublic()}));
        refused("Unrecognized owner signature.",
            () -> Protocol.parse(token, DEVICE, new PublicKey[]{OTHER.getPublic()}));
        // Changing one digit of the issue time leaves the signature unmatched.
        refused("Unrecognized owner signature.",
            () -> Protocol.parse(token.replace(".1700000000.", ".1700000001."), DEVICE,
                new PublicKey[]{OWNER.getPublic()}));
        // Cutting at the last dot removes the signature.
        refused("Incomplete activation code.",
            () -> Protocol.parse(token.substring(0, token.lastIndexOf('.')), DEVICE, new PublicKey[0]));
        refused("Use a VESLX SIMULATOR license or signed cancellation.",
            () -> Protocol.parse("VBPK1-00", DEVICE, new PublicKey[0]));
        refused("License cancelled. Contact VESLX.", () -> Protocol.active(grant, 1700000000L, 0, true));
        // 1699999699 is 301 s before the issue time, which counts as a wrong clock.
        refused("Check your date and time.", () -> Protocol.active(grant, 1699999699L, 0, false));
    }

    @Test
    public void temporaryAndCancellingGrantsFollowTheClock() throws Exception {
        String body = Protocol.body("T", DEVICE, ID, 1700000000L, 1731622400L);
        var grant = Protocol.parse(sign(OWNER, body), DEVICE, new PublicKey[]{OWNER.getPublic()});
        // One second before the end, with the second time 399 s earlier, passes; reaching the end
        // in either time ends the term.
        Protocol.active(grant, 1731622399L, 1731622000L, false);
        refused("Temporary license ended.", () -> Protocol.active(grant, 1731622400L, 0, false));
        refused("Temporary license ended.", () -> Protocol.active(grant, 1731622200L, 1731622400L, false));
        // Here the second time lies 301 s after the first, which counts as the clock moving back.
        refused("Clock moved back. Check your date.", () -> Protocol.active(grant, 1710000000L, 1710000301L, false));
        TimeZone zone = TimeZone.getDefault();
        // term() formats in the default zone, so it is pinned to UTC and restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try { assertEquals("Until 14 Nov 2024, 22:13 UTC", Access.term(grant)); }
        finally { TimeZone.setDefault(zone); }

        // A leading zero on the end time is refused as a format error rather than as a signature
        // mismatch.
        refused("Invalid format.", () -> Protocol.parse(
            sign(OWNER, body).replace(".1731622400.", ".01731622400."), DEVICE, new PublicKey[]{OWNER.getPublic()}));
        // An R grant carries a cancellation and is refused as cancelled.
        var cancel = Protocol.parse(sign(OWNER, Protocol.body("R", DEVICE, ID, 1700000000L, 0)),
            DEVICE, new PublicKey[]{OWNER.getPublic()});
        refused("License cancelled. Contact VESLX.", () -> Protocol.active(cancel, 1700000000L, 0, false));
    }

    @Test
    public void trialLastsOneWeekUnlessTheClockMovesBack() {
        // 604,800 s is one week: 604,799 s after the start passes and 604,800 fails. A zero start
        // fails, as does a second time before the start; the second time may lie 300 s past the
        // third but not 301, nor reach the end of the week.
        assertTrue(Protocol.trial(1000000, 1000000, 1604799));
        assertFalse(Protocol.trial(1000000, 1000000, 1604800));
        assertFalse(Protocol.trial(0, 0, 1000));
        assertFalse(Protocol.trial(1000000, 999999, 1000000));
        assertTrue(Protocol.trial(1000000, 1000300, 1000000));
        assertFalse(Protocol.trial(1000000, 1000301, 1000000));
        assertFalse(Protocol.trial(1000000, 1604800, 1000000));
    }

    @Test
    public void deviceRequestRoundTripsThroughTheMessage() throws Exception {
        String device = Protocol.device(OWNER.getPublic());
        // The device code is 32 lowercase hex characters derived from the public key.
        assertTrue(device.matches("[0-9a-f]{32}"));
        // The zero-width space turns into a plain space, hence the two inner spaces, while the
        // outer spaces are trimmed.
        String text = Messages.requestText(" Juan\u200b Cruz ", device);
        assertTrue(text, text.contains("\nName: Juan  Cruz\nDevice code: " + Protocol.request(device) + "\n"));
        assertEquals("Juan  Cruz", Messages.name(text));
        assertEquals(device, Messages.read("Hi!\n" + text));
        // Line breaks and spaces after each hyphen are tolerated when a request is read.
        assertEquals(device, Protocol.readRequest(Protocol.request(device).replace("-", "-\n ")));
        // A blank name leaves out the Name line altogether.
        assertFalse(Messages.requestText("", device).contains("Name:"));
        assertEquals("", Messages.name(Messages.requestText("", device)));

        refused("Use a short name or leave it blank.", () -> Messages.requestText("VBR1-x", device));
        String request = Protocol.request(device);
        // Flips the character at index 5 between a and b; the request detects the single change.
        String typo = request.substring(0, 5) + (request.charAt(5) == 'a' ? 'b' : 'a') + request.substring(6);
        refused("Device code was copied incorrectly.", () -> Protocol.readRequest(typo));
        refused("Paste the complete VBR1 request.", () -> Protocol.readRequest(request.substring(1)));
        refused("Paste one VESLX SIMULATOR device request.", () -> Protocol.readRequest("x".repeat(512)));
    }

    @Test
    public void issuerHelpersRefuseWhatTheyCannotTrust() throws Exception {
        String request = Protocol.request(DEVICE);
        // ID plus eight characters forms a second device code, so two requests are found.
        refused("Multiple codes found. Paste only one customer's message.",
            () -> Messages.read(request + "\n" + Protocol.request(ID + "01234567")));
        refused("Paste one device request at a time.", () -> Messages.read(request + " VBR1-00"));
        refused("Paste the buyer’s VESLX SIMULATOR request or VBR1 device code.", () -> Messages.read("hello"));
        // The limit counts the whole message, spaces included.
        refused("Paste one message up to 4,096 characters.", () -> Messages.read(request + " ".repeat(4096)));
        // A name is dropped when the message also has a Customer line or when it holds a request;
        // a local label with spaces before the colon and CRLF endings is still read.
        assertEquals("", Messages.name("Name: Ana\nCustomer: Ben"));
        assertEquals("", Messages.name("Name: " + request));
        assertEquals("Ana", Messages.name("hi\n  Pangalan : Ana\r\n"));
        assertTrue(Messages.reply("VB1.R.x", true).endsWith("\n\nVB1.R.x"));

        // An owner key code is VBPK1- plus the hex of the key's X.509 encoding, and it reads back
        // as an equal key.
        assertEquals(OWNER.getPublic(), Protocol.issuer("VBPK1-" + Protocol.hex(OWNER.getPublic().getEncoded())));
        refused("Issuer not enrolled.", () -> Protocol.issuer(request));
        refused("Invalid owner key.",
            () -> Protocol.issuer("VBPK1-" + Protocol.hex(pair("secp384r1").getPublic().getEncoded())));
        refused("Check the complete code.", () -> Protocol.issuer("VBPK1-ABC"));
        refused("Invalid license details.", () -> Protocol.body("X", DEVICE, ID, 1700000000L, 0));
        // The term accepted above ends 31,622,400 s (366 days) after issue and one second more is
        // refused; a lifetime grant may not carry an end.
        refused("Check date and term.", () -> Protocol.body("T", DEVICE, ID, 1700000000L, 1731622401L));
        refused("Check date and term.", () -> Protocol.body("L", DEVICE, ID, 1700000000L, 1731622400L));
        refused("Copy the complete VESLX SIMULATOR reply or activation code.", () -> Messages.code("thanks"));
        refused("More than one license found. Paste one reply.", () -> Messages.code("a\nVB1.L.1\nVB1.L.2"));
        // 4,097 characters is one over the reply limit.
        refused("Copy one VESLX SIMULATOR reply.", () -> Messages.code("x".repeat(4097)));

        Keys.prove(OWNER);
        // A public and a private key from different pairs fail the device proof.
        refused("Device verification failed", () -> Keys.prove(new KeyPair(OTHER.getPublic(), OWNER.getPrivate())));
    }
}
