/*
 * Short start of the app and its speech plug-ins under Robolectric, Android's stand-in here.
 *
 * gate:   launches Gate as Android would (launcher intent, or -Dlink=veslxbridge://activate/...),
 *         taps the buttons named in -Dtap (labels split by '|') and prints the texts on screen.
 * speech: does Godot's part for VeslxSpeech: Android's recognizer hears -Dheard (phrases split
 *         by '|', or "error:N"), and every signal is printed.
 * bridge: does Godot's part for the plug-in the manifest registers (BridgeOffline): feeds the
 *         16 kHz mono WAV in -Dwav (silence without it) through AudioRecord, -Dmic=denied leaves
 *         RECORD_AUDIO ungranted, and every signal is printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import com.godot.game.GodotApp;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Resolves the intent through the package manager, builds whatever activity the manifest maps
     * it to, then prints the screen after launch and again after each tap, so every step of the
     * flow appears in order.
     */
    @Test
    public void gate() throws Exception {
        // An empty or missing link means a launcher start; any other value becomes a VIEW intent
        // with the BROWSABLE category, the form a link tapped in a browser takes.
        String link = System.getProperty("link", "");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Android always knows the signing certificate of an installed app; this one is the
        // example's own, not the maker's, so the licence check still refuses it.
        shadowOf(pm).getInternalMutablePackageInfo("com.teltanex.simulator").signatures =
            new Signature[]{new Signature("5e1f5e1f")};
        Intent intent = link.isEmpty()
            ? pm.getLaunchIntentForPackage("com.teltanex.simulator")
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The class is taken from the resolved info and loaded by name, so the run follows the
        // manifest's own mapping; when nothing matches, resolveActivity returns null and this line
        // throws.
        ActivityInfo target = pm.resolveActivity(intent, 0).activityInfo;
        // setup() takes the activity through create, start and resume, so what it shows on launch
        // is on screen before the first print.
        Activity gate = Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity.class), intent)
            .setup().get();
        print(gate);
        // split takes a regular expression, so the bar is escaped; an empty property yields one
        // empty label, which the next line skips, as it does the empty label in "A||B".
        for (String label : System.getProperty("tap", "").split("\\|")) {
            if (label.isEmpty()) continue;
            // find does not check visibility, so a hidden button with this label can still be
            // tapped.
            Button button = find(gate.getWindow().getDecorView(), label);
            if (button == null) throw new AssertionError("No button " + label);
            System.out.println("tap [" + label + "]");
            button.performClick();
            // Runs the work the click posted to the main looper, such as a new check or a started
            // activity, before the screen is printed again.
            shadowOf(Looper.getMainLooper()).idle();
            print(gate);
        }
    }

    /**
     * Plays the recognizer side by hand: each trigger call delivers one callback to the listener
     * the plug-in registered, and support() answers the language probes, so the printed signals
     * show how the plug-in reacts to each event.
     */
    @Test
    public void speech() throws Exception {
        // The device has a speech recognition service that also runs on the device.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "com.example.speech.Service";
        // A service registered for the recognition interface is what makes the platform report
        // recognition as available; on-device recognition is switched on separately on the next
        // line.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        org.robolectric.shadows.ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        GodotPlugin plugin = plugin("com.teltanex.speech.VeslxSpeech");
        call(plugin, "is_available");
        call(plugin, "get_mode");
        call(plugin, "diag");
        // support() follows each step that may create a recognizer and answers its language probe
        // with en-US installed.
        call(plugin, "prepare", "en-US");
        support();
        call(plugin, "check_languages", "en-US");
        support();
        call(plugin, "start_listening", "en-US", "port ten\nstarboard ten");
        support();
        String heard = System.getProperty("heard", "port ten|port tin");
        SpeechRecognizer rec = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        var shadow = shadowOf(rec);
        shadow.triggerOnReadyForSpeech(new Bundle());
        if (heard.startsWith("error:")) {
            // The code is everything after the six characters of "error:", so "error:7" delivers
            // 7; a non-numeric tail throws NumberFormatException.
            int code = Integer.parseInt(heard.substring(6));
            shadow.triggerOnError(code);
            idle();
            // A retry shows up as a different latest recognizer; it gets the same error once, and
            // any recognizer made after that is left unanswered.
            SpeechRecognizer retry = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            if (retry != rec) {
                System.out.println("(the plug-in retried on a new recognizer, which fails too)");
                shadowOf(retry).triggerOnError(code);
            }
        } else {
            ArrayList<String> phrases = new ArrayList<>(Arrays.asList(heard.split("\\|")));
            float[] scores = new float[phrases.size()];
            // Scores fall by 0.2 per place, 0.9, 0.7, 0.5 and so on, so a sixth phrase would get
            // about -0.1.
            for (int i = 0; i < scores.length; i++) scores[i] = 0.9f - 0.2f * i;
            Bundle partial = new Bundle();
            // The partial result holds the first phrase alone, as an early guess before the end of
            // speech and the full list.
            partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(phrases.subList(0, 1)));
            shadow.triggerOnPartialResults(partial);
            shadow.triggerOnEndOfSpeech();
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, phrases);
            results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, scores);
            shadow.triggerOnResults(results);
        }
        call(plugin, "get_mode");
        call(plugin, "stop_listening");
        call(plugin, "cancel");
        call(plugin, "diag");
    }

    @Test
    public void bridge() throws Exception {
        // Only the exact value denied withholds the permission; no property, or any other value,
        // grants it.
        if (!"denied".equals(System.getProperty("mic"))) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        short[] audio = wav(System.getProperty("wav", ""));
        // A one-element array holds the read position, because the anonymous source can capture
        // only effectively final locals yet must advance it.
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Each read checks the permission at that moment, so a capture without it fails
                // with a SecurityException on its read.
                if (RuntimeEnvironment.getApplication().checkCallingOrSelfPermission(
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("RECORD_AUDIO not granted");
                }
                // Samples from the file come first, then zeros; the read always reports the full
                // size, so silence follows the file and the capture never sees an end of data.
                for (int i = 0; i < size; i++) data[offset + i] = at[0] < audio.length ? audio[at[0]++] : 0;
                at[0] = Math.min(at[0], audio.length);
                return size;
            }
        });
        // The class name comes from the manifest's Godot v2 plug-in entry, so this runs whichever
        // class is registered there; without GET_META_DATA, metaData would be null.
        Bundle meta = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(
            "com.teltanex.simulator", PackageManager.GET_META_DATA).metaData;
        GodotPlugin plugin = plugin(meta.getString("org.godotengine.plugin.v2.VeslxSpeech"));
        call(plugin, "diag");
        call(plugin, "mic_granted");
        call(plugin, "prepare", "en-US");
        call(plugin, "check_languages", "en-US");
        call(plugin, "start_listening", "en-US", "");
        // Polls is_listening by reflection every 50 ms for at most 30 s; equals(true) compares the
        // boxed Boolean the call returns.
        long end = System.currentTimeMillis() + 30000;
        while (plugin.getClass().getMethod("is_listening").invoke(plugin).equals(true)
                && System.currentTimeMillis() < end) Thread.sleep(50);
        call(plugin, "stop_listening");
        // Leaves half a second for signals that arrive after stopping, before the last diag is
        // printed.
        Thread.sleep(500);
        call(plugin, "diag");
        plugin.onMainDestroy();
    }

    /** Builds the game activity, a Godot on it and the plug-in through its (Godot) constructor. */
    private static GodotPlugin plugin(String name) throws Exception {
        Activity game = Robolectric.buildActivity(GodotApp.class).setup().get();
        Godot godot = new Godot(game);
        godot.setSignalListener((from, signal, args) ->
            System.out.println("signal " + signal + " " + Arrays.toString(args)));
        // The plug-in needs a public constructor taking Godot, or getConstructor throws
        // NoSuchMethodException.
        return (GodotPlugin) Class.forName(name).getConstructor(Godot.class).newInstance(godot);
    }

    /** Calls a method as a game script would, and prints what it answers. */
    private static void call(GodotPlugin plugin, String name, Object... args) throws Exception {
        // Picks the first public method whose name and argument count match; parameter types are
        // not compared, so among overloads with the same count the choice follows getMethods
        // order, which Java leaves unspecified.
        for (Method method : plugin.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Object answer = method.invoke(plugin, args);
            // The answer is printed only when non-null, so void methods show just their name and
            // arguments.
            System.out.println(name + Arrays.toString(args) + (answer == null ? "" : " -> " + answer));
            idle();
            return;
        }
        throw new AssertionError("No method " + name);
    }

    /**
     * The last recognizer whose probe was answered, kept so each new recognizer gets exactly one
     * answer.
     */
    private static SpeechRecognizer probed;

    /**
     * The recognizer answers a language probe, made on each new recognizer, once: English is
     * installed on the device.
     */
    private static void support() {
        // Idles first so any posted work that creates a recognizer has run before the latest one
        // is read.
        idle();
        SpeechRecognizer rec = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (rec == null || rec == probed) return;
        probed = rec;
        shadowOf(rec).triggerSupportResult(new android.speech.RecognitionSupport.Builder()
            .setInstalledOnDeviceLanguages(Arrays.asList("en-US")).build());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static short[] wav(String path) throws Exception {
        // An empty path gives no samples, so the source supplies only silence.
        if (path.isEmpty()) return new short[0];
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] bytes = in.readAllBytes();
            // Skips the 44-byte header of a plain PCM WAV; samples are 16-bit little-endian.
            short[] samples = new short[(bytes.length - 44) / 2];
            // Each sample joins the low byte, masked to stop sign extension, with the high byte
            // shifted up eight: bytes 0x34 then 0x12 give 0x1234, 4660. An odd trailing byte is
            // dropped by the division, and a file under 44 bytes gives a negative length and
            // NegativeArraySizeException.
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) ((bytes[44 + 2 * i] & 0xFF) | (bytes[45 + 2 * i] << 8));
            }
            return samples;
        }
    }

    /**
     * Searches depth-first in child order and returns the first button whose whole text equals the
     * label, or null.
     */
    private static Button find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static void print(Activity activity) {
        // The marker shows when the activity has called finish, as when a screen closes itself
        // after starting another.
        System.out.println("--- " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree, so nothing under an INVISIBLE or
        // GONE group is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            // Buttons are TextViews too; brackets tell them apart, and empty texts are left out.
            if (!text.isEmpty()) System.out.println(view instanceof Button ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
