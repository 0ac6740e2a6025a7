/*
 * Stand-in for the Godot game's activity, which needs the whole engine and is not rebuilt here.
 * Gate starts it once access is granted and Guard watches its lifecycle; it only shows that the
 * game would be running.
 */
package com.godot.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GodotApp extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView view = new TextView(this);
        view.setText("VESLX SIMULATOR game (stand-in)");
        setContentView(view);
    }
}
