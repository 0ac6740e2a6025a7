/*
 * Holds fixed values: a display label, a hex string named as a certificate pin, and an array of
 * issuer key strings with a VBPK1- prefix.
 */
package com.teltanex.access;

final class Pins {
    static final String LABEL = "1.0   •   DIRECT";
    static final String CERT = "d838e84f44c3b306fc55817b3252ba38a96170d5fa82e6d58dd5b368adfb271f";
    static final String[] ISSUERS = {
            "VBPK1-3059301306072a8648ce3d020106082a8648ce3d030107034200042e68e944ec75c695b67fa0b067d3d19c5090f58f276cd2ebbc5b7e761317c7b49e90479be6bf145ae28b4148932ea7cf686020321b326ba0ba8727a3a2191b7e"
    };
}
