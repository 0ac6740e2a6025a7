/*
 * Runs the offline speech plug-in end to end under Robolectric, with a Godot signal listener and a
 * scripted AudioRecord source. Before each test a game activity and Godot are built, every signal
 * is recorded as its name plus bracketed arguments, and the plug-in is constructed from the class
 * the manifest registers. listen() installs an audio source, starts a capture and waits through
 * await() until the plug-in stops listening, returning the shared signal list the tests assert on.
 * The static helpers are also checked directly: order grammar, veto and retry rules, the pause
 * check on word timings and the audio fingerprint.
 */
package com.teltanex.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.godotengine.godot.Godot;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import com.godot.game.GodotApp;

/** Does Godot's part for BridgeOffline, which the manifest registers; AudioRecord plays the test's audio. */
@RunWith(RobolectricTestRunner.class)
public class BridgeOfflineTest {
    /**
     * Synchronized so the signal listener and the polling test thread can use it together; await()
     * returns this same list, so clear() also empties what earlier calls returned.
     */
    final List<String> signals = Collections.synchronizedList(new ArrayList<>());
    BridgeOffline plugin;

    @Before
    public void game() throws Exception {
        Godot godot = new Godot(Robolectric.buildActivity(GodotApp.class).setup().get());
        godot.setSignalListener((from, signal, args) -> signals.add(signal + Arrays.toString(args)));
        String name = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(
            "com.teltanex.simulator", PackageManager.GET_META_DATA).metaData
            .getString("org.godotengine.plugin.v2.VeslxSpeech");
        // The cast fails if the manifest registers a class other than BridgeOffline.
        plugin = (BridgeOffline) Class.forName(name).getConstructor(Godot.class).newInstance(godot);
    }

    /** Quiet noise with a 500 Hz tone burst (a word) of 0.3 s from each given second. */
    static short[] words(double... starts) {
        // Three seconds at 16 kHz, 48,000 samples; the noise is seeded with 7 so every run gets
        // the same audio.
        short[] audio = new short[16000 * 3];
        java.util.Random noise = new java.util.Random(7);
        for (int i = 0; i < audio.length; i++) {
            double value = noise.nextGaussian() * 20;
            for (double start : starts)
                if (i >= start * 16000 && i < (start + 0.3) * 16000)
                    value += 8000 * Math.sin(2 * Math.PI * 500 * i / 16000.0);
            audio[i] = (short) value;
        }
        return audio;
    }

    /** Plays audio (silence after it; a recorder that gives nothing when null) until the session publishes. */
    List<String> listen(short[] audio, boolean granted, boolean stop) throws Exception {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Reads fail with SecurityException whenever the plug-in reports no microphone
                // permission, and a null clip makes every read return zero samples.
                if (!plugin.mic_granted()) throw new SecurityException("RECORD_AUDIO");
                if (audio == null) return 0;
                // The clip plays once, then zeros; the read always reports a full buffer.
                for (int i = 0; i < size; i++) data[offset + i] = at[0] < audio.length ? audio[at[0]++] : 0;
                return size;
            }
        });
        plugin.start_listening("en-US", "");
        // Stopping right after the start ends the capture before any sound arrives.
        if (stop) plugin.stop_listening();
        return await(() -> !plugin.is_listening());
    }

    List<String> await(java.util.function.BooleanSupplier done) throws Exception {
        // Polls every 20 ms up to 30 s, then waits 100 ms more so signals sent just after the
        // condition turns true are caught.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean()
                && System.currentTimeMillis() < end; ) Thread.sleep(20);
        Thread.sleep(100);
        return signals;
    }

    static String last(List<String> signals) {
        return signals.get(signals.size() - 1);
    }

    @Test
    public void preparedModelHearsATwoWordOrder() throws Exception {
        plugin.check_languages("en-US");
        // check_languages answers with one note once setup is done and leaves an installed marker
        // in the model directory.
        await(() -> !signals.isEmpty());
        assertEquals(List.of("note[langs:English · Ready]"), signals);
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bridge-en-015/installed").isFile());
        // Bursts at 0.3 s and 0.85 s form two words, heard as the order port ten.
        listen(words(0.3, 0.85), true, false);
        assertEquals("ready[]", signals.get(1));
        assertTrue(signals.get(2).startsWith("level["));
        assertTrue(signals.contains("partial[port ten]"));
        assertTrue(signals.indexOf("ended[]") > signals.indexOf("partial[port ten]"));
        // The fingerprint is 192 hex characters, 96 bytes.
        assertTrue(signals.stream().anyMatch(s -> s.matches("note\\[vxshape:[0-9a-f]{192}]")));
        assertEquals("result[port ten, 1.0]", last(signals));
        // Exactly one closing signal, a result, recheck or error, ends the session.
        assertEquals(1, signals.stream().filter(s -> s.matches("(result|recheck|error)\\[.*")).count());
        assertEquals("bridge_offline", plugin.get_mode());
        assertTrue(plugin.diag(), plugin.diag().contains("|embedded=Ready|permission=true|error=0|"));
    }

    /**
     * The list is cleared between cases so each assertion sees a single session.
     */
    @Test
    public void capturesThatHearNoOrderEndInTheirErrors() throws Exception {
        // Stopped while silent: nothing heard.
        assertEquals(List.of("ready[]", "level[-11.0]", "level[-11.0]", "ended[]", "error[7]"), listen(new short[0], true, true));
        signals.clear();
        // Five words match no order, so only unknown words were heard.
        assertEquals("error[18]", last(listen(words(0.2, 0.6, 1.0, 1.4, 1.8), true, false)));
        signals.clear();
        // With a null clip every read returns nothing, so the session ends with error 3 right
        // after ready and sends no level signals.
        assertEquals(List.of("ready[]", "error[3]"), listen(null, true, false));
        assertTrue(plugin.diag().endsWith("|error=3|engine=2"));
    }

    @Test
    public void withoutMicrophonePermissionCaptureGivesError9() throws Exception {
        assertFalse(plugin.mic_granted());
        // Without the grant every read throws, and the capture ends with error 9.
        assertEquals("error[9]", last(listen(words(0.3, 0.85), false, false)));
        assertTrue(plugin.diag().contains("|permission=false|error=9|"));
    }

    @Test
    public void brokenModelAssetFailsSetup() throws Exception {
        // A plain file where the model directory belongs makes setup fail, and the failure code -4
        // also ends a later capture.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bridge-en-015").createNewFile());
        plugin.check_languages("en-US");
        await(() -> !signals.isEmpty());
        assertEquals(List.of("note[langs:English · Setup failed]"), signals);
        assertTrue(plugin.diag().contains("|embedded=Setup failed|permission=false|error=-4|"));
        assertEquals("error[-4]", last(listen(words(0.3), true, false)));
    }

    @Test
    public void pauseCancelsTheSessionAndDestroyClosesThePlugin() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // A real microphone delivers 800 samples every 50 ms.
                try { Thread.sleep(50); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
        plugin.start_listening("en-US", "");
        await(() -> signals.contains("ready[]"));
        // Pausing stops listening at once, and over the next 300 ms no closing signal is sent, so
        // a paused session ends without one.
        plugin.onMainPause();
        assertFalse(plugin.is_listening());
        Thread.sleep(300);
        assertTrue(signals.stream().noneMatch(s -> s.matches("(ended|result|recheck|error)\\[.*")));
        // After destroy the plug-in reports itself unavailable and does not start new captures.
        plugin.onMainDestroy();
        assertFalse(plugin.is_available());
        plugin.start_listening("en-US", "");
        assertFalse(plugin.is_listening());
    }

    @Test
    public void orderRules() {
        // A heading needs three digits, so steer oh four five is complete while steer four five is
        // not; port forty still lacks its last part.
        for (String order : List.of("port twenty five", "hard over to starboard", "mid ship", "stop engines",
                "steer oh four five", "dead slow astern"))
            assertTrue(order, BridgeOffline.completeOrder(order));
        for (String part : List.of("port", "port forty", "steer four five", "hard over"))
            assertFalse(part, BridgeOffline.completeOrder(part));
        // mayGrow is true while a longer order can still follow, as starboard thirty may become
        // starboard thirty five.
        assertTrue(BridgeOffline.mayGrow("starboard thirty") && BridgeOffline.mayGrow("steady"));
        assertFalse(BridgeOffline.mayGrow("port thirty five") || BridgeOffline.mayGrow("steady as she goes"));

        for (String no : List.of("do not port ten", "cancel", "port ten belay", "meet ship", "same speed"))
            assertTrue(no, BridgeOffline.veto(no));
        // Only hold on is vetoed among these four, so veto does not match the letters no inside
        // nothing.
        for (String yes : List.of("nothing", "port ten", "hold on", "steady as she goes"))
            assertEquals(yes, yes.equals("hold on"), BridgeOffline.veto(yes));
        for (String fragment : List.of("one two", "steer four five", "four thirty", "ease to", "starboard"))
            assertTrue(fragment, BridgeOffline.canRetry(fragment));
        for (String whole : List.of("steer one two three", "four forty", "port ten"))
            assertFalse(whole, BridgeOffline.canRetry(whole));

        assertTrue(BridgeOffline.profilePhrase("star board fife") && BridgeOffline.profilePhrase("four ten"));
        assertFalse(BridgeOffline.profilePhrase("port fifteen"));
        assertTrue(BridgeOffline.needsContrast("wheel amidships") && BridgeOffline.needsContrast("ease to fifteen"));
        assertFalse(BridgeOffline.needsContrast("ease to twenty") || BridgeOffline.needsContrast("half ahead"));
    }

    @Test
    public void repeatedDigitWithLongPauseIsSuspect() throws Exception {
        // In paused the second word starts 0.3 s after the first ends; in close, 0.1 s.
        JSONArray paused = new JSONArray("[{\"start\":0.1,\"end\":0.4},{\"start\":0.7,\"end\":0.9},{\"start\":1.0,\"end\":1.2}]");
        JSONArray close = new JSONArray("[{\"start\":0.1,\"end\":0.4},{\"start\":0.5,\"end\":0.9},{\"start\":1.0,\"end\":1.2}]");
        // Only the repeated digit with the 0.3 s gap is suspect; the 0.1 s gap, different digits
        // and null timings are not.
        assertTrue(BridgeOffline.suspectGap("one one five", paused));
        assertFalse(BridgeOffline.suspectGap("one one five", close));
        assertFalse(BridgeOffline.suspectGap("one two five", paused));
        // In port one one the repeated pair sits 0.1 s apart, so it is not suspect.
        assertFalse(BridgeOffline.suspectGap("port one one", paused));
        assertFalse(BridgeOffline.suspectGap("one one five", null));
        // A missing end counts as 11, so the gap after it is negative.
        assertFalse(BridgeOffline.suspectGap("one one five", new JSONArray("[{},{\"start\":5},{\"start\":6}]")));
    }

    @Test
    public void shapeFingerprintsOnlyAUsableUtterance() {
        short[] tone = words(0.3, 0.85);
        // The fingerprint depends only on the samples: a copy gives the same string, while
        // negating every other pair of samples changes it.
        String shape = BridgeOffline.shape(tone, tone.length);
        assertTrue(shape, shape.matches("[0-9a-f]{192}"));
        assertEquals(shape, BridgeOffline.shape(tone.clone(), tone.length));
        short[] other = tone.clone();
        for (int i = 0; i < other.length; i++) other[i] = (short) (other[i] * (i % 4 < 2 ? 1 : -1));
        assertFalse(shape.equals(BridgeOffline.shape(other, other.length)));
        assertEquals("", BridgeOffline.shape(null, 0));
        // 3,999 samples, just under a quarter second at 16 kHz, is refused, as are a count past
        // the array end and a second of zeros.
        assertEquals("", BridgeOffline.shape(tone, 3999));
        assertEquals("", BridgeOffline.shape(tone, tone.length + 1));
        assertEquals("", BridgeOffline.shape(new short[16000], 16000));
        // A single burst of 60 ms spans too few windows.
        short[] click = new short[16000];
        // 960 samples from sample 4,000 on, which is 60 ms at 16 kHz.
        for (int i = 4000; i < 4960; i++) click[i] = 9000;
        assertEquals("", BridgeOffline.shape(click, click.length));
    }
}
