/*
 * Stand-in for the Godot engine, which is a whole engine with a native core and is not rebuilt
 * here. It holds the Activity the game runs in and hands every signal a plug-in emits to the one
 * listener the game registers.
 */
package org.godotengine.godot;

import android.app.Activity;

public class Godot {
    /** Receives each emitted signal with the plug-in's name and the signal's arguments. */
    public interface SignalListener {
        void onSignal(String plugin, String signal, Object[] args);
    }

    private final Activity activity;
    private volatile SignalListener listener;

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setSignalListener(SignalListener listener) {
        this.listener = listener;
    }

    public void dispatch(String plugin, String signal, Object[] args) {
        SignalListener target = listener;
        if (target != null) target.onSignal(plugin, signal, args);
    }
}
