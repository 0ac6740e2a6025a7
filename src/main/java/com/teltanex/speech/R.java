package com.teltanex.speech;

public final class R {

    private R() {
    }
}
