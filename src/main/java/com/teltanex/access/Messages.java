/*
 * Parses pasted chat text into a single device request code, customer name or activation code, and
 * builds the outgoing request and reply messages. Each parser caps input at 4,096 characters, and
 * a paste holding more than one code is refused.
 */
package com.teltanex.access;

import java.util.regex.Pattern;

final class Messages {
    /**
     * The pattern must match exactly once: a second find after the first turns two codes in one
     * paste into a failure instead of taking the first.
     */
    static String single(String text, String pattern, String missing) {
        Protocol.require(text != null && text.length() <= 4096,
                "Paste one message up to 4,096 characters.");
        var match = Pattern.compile(pattern).matcher(text);
        Protocol.require(match.find(), missing);
        String value = match.group();
        Protocol.require(!match.find(), "Multiple codes found. Paste only one customer's message.");
        return value;
    }

    static String read(String text) throws Exception {
        String code = single(text,
                "(?<![a-zA-Z0-9_-])VBR1-[0-9a-f]{32}-[0-9a-f]{8}(?![a-zA-Z0-9_-])",
                "Paste the buyer’s VESLX SIMULATOR request or VBR1 device code.");
        // This also catches a second VBR1- that is not well formed, which the pattern alone would
        // not count.
        Protocol.require(text.indexOf("VBR1-") == text.lastIndexOf("VBR1-"),
                "Paste one device request at a time.");
        return Protocol.readRequest(code);
    }

    static String name(String text) {
        if (text == null || text.length() > 4096)
            return "";
        var match = Pattern.compile(
                        "(?im)^[ \\t]*(?:Name|Customer|Pangalan)[ \\t]*:[ \\t]*([^\\r\\n]{1,70})\\r?$")
                .matcher(text);
        if (!match.find())
            return "";
        // Control and invisible format characters are dropped; a second name line, or a name
        // holding a request code, gives an empty name instead of a guess.
        String value = match.group(1).replaceAll("[\\p{Cntrl}\\p{Cf}]", "").trim();
        return match.find() || value.contains("VBR1-") ? "" : value;
    }

    static String requestText(String name, String code) throws Exception {
        // Here such characters become spaces. A blank name leaves out the Name line, so name reads
        // this message back as empty.
        String clean = name.replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").trim();
        Protocol.require(clean.length() <= 70 && !clean.contains("VBR1-"),
                "Use a short name or leave it blank.");
        return "VESLX SIMULATOR — license request\n"
                + (clean.isEmpty() ? "" : "Name: " + clean + "\n")
                + "Device code: " + Protocol.request(code)
                + "\nDevice: Android";
    }

    static String reply(String code, boolean revoke) {
        return (revoke
                ? "VESLX SIMULATOR — license cancellation\n\nPara makumpirma ang cancellation, buksan ang VESLX SIMULATOR at piliin ang Manage license."
                : "Salamat po sa pagpili ng VESLX SIMULATOR!\n\nSa phone na ginamit sa request, buksan ang VESLX SIMULATOR at piliin ang Activate license.")
                + " I-copy ang buong message na ito at piliin ang Paste & review. I-check ang details bago kumpirmahin.\n\n"
                + code;
    }

    static String code(String text) {
        Protocol.require(text != null && text.length() <= 4096,
                "Copy one VESLX SIMULATOR reply.");
        String value = text.trim();
        // A trimmed value of up to 1,024 characters that is itself a link or code, with only one
        // VB1., skips the line search. Otherwise the code must sit alone on its own line, with an
        // L, T or R kind and 1–240 hex digits and dots.
        if (value.length() <= 1024
                && (value.startsWith("veslxbridge://activate/") || value.startsWith("VB1."))
                && value.indexOf("VB1.") == value.lastIndexOf("VB1.")) {
            return Protocol.clean(value);
        }
        Protocol.require(value.indexOf("VB1.") == value.lastIndexOf("VB1."),
                "More than one license found. Paste one reply.");
        return Protocol.clean(single(value,
                "(?m)^[ \\t]*(?:veslxbridge://activate/)?VB1\\.[LTR]\\.[0-9a-f.]{1,240}[ \\t]*\\r?$",
                "Copy the complete VESLX SIMULATOR reply or activation code."));
    }
}
