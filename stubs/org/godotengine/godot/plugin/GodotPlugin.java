/*
 * Stand-in for the Godot engine's plug-in base class, with only the members the plug-ins use.
 * emitSignal drops, with a warning, any signal the plug-in did not declare in getPluginSignals or
 * whose argument count differs, as the engine does; declared signals go to the Godot instance.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    public Activity getContext() {
        return godot.getActivity();
    }

    public void runOnUiThread(Runnable action) {
        godot.getActivity().runOnUiThread(action);
    }

    protected void emitSignal(String signalName, Object... args) {
        for (SignalInfo info : getPluginSignals()) {
            if (!info.getName().equals(signalName)) continue;
            if (info.getParamTypes().length != args.length) break;
            godot.dispatch(getPluginName(), signalName, args);
            return;
        }
        Log.w("godot", "Signal " + signalName + " is not registered for " + getPluginName());
    }

    public void onMainPause() {
    }

    public void onMainDestroy() {
    }
}
