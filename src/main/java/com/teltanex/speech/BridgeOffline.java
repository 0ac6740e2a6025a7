/*
 * Runs grammar-restricted English speech recognition with the Vosk library for a Godot game and
 * reports back through Godot signals. Godot calls prepare or start_listening, and the work then
 * runs in order on one background thread. That thread unpacks and loads the model once, reads 16
 * kHz microphone audio, passes it through lead-in tracking and denoising into a recognizer, and
 * emits level, partial and note signals along the way. When capture ends, the final transcript is
 * cleaned and its confidence adjusted by several checks, and the kept audio may be decoded again
 * with narrower grammars. Exactly one recheck, result or error signal follows, and a session
 * counter lets cancel, a newer start or shutdown silence a running capture.
 */
package com.teltanex.speech;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;
import org.tukaani.xz.XZInputStream;
import org.vosk.Model;
import org.vosk.Recognizer;

public final class BridgeOffline extends GodotPlugin {
    /**
     * Sample rate in Hz for capture, recognizers and fingerprints, so every sample count in
     * capture divides by 16000 to give seconds.
     */
    private static final int RATE = 16000;
    /**
     * JSON array of phrases used for the second decode when the first result is exactly "port
     * ten". It holds near-sounding phrases so that a retry landing on one of them can reject the
     * order.
     */
    private static final String TEN = "[\"port ten\",\"port then\",\"port town\",\"port tin\","
        + "\"port tan\",\"port ton\",\"four ten\",\"oh ten\",\"ten\",\"two\",\"four\","
        + "\"ten degrees\",\"port twenty\",\"port one zero\",\"port fifteen\","
        + "\"port fifty\",\"port five\",\"port\",\"starboard\","
        + "\"hold\",\"repeat\",\"not\",\"do not\",\"ignore\",\"cancel\",\"no\",\"belay\",\"[unk]\"]";
    /**
     * Appended to the loaded order grammar to build easeGrammar, which is used when the first
     * result is "ease to five" or "ease to ten".
     */
    private static final String EASE = "[\"easy to five\",\"easy to ten\",\"easy to fifteen\","
        + "\"easy to twenty\",\"easy to fifty\",\"east to five\","
        + "\"east to ten\",\"as she goes\",\"ignore\",\"not\","
        + "\"cancel\",\"hold\",\"no\",\"belay\",\"repeat\",\"[unk]\","
        + "\"easy to five\",\"easy to ten\",\"easy to fifteen\",\"easy to twenty\","
        + "\"easy to fifty\",\"east to five\",\"east to ten\",\"as she goes\","
        + "\"ignore\",\"not\",\"cancel\",\"hold\",\"no\",\"belay\",\"repeat\",\"[unk]\","
        + "\"easy to five\",\"easy to ten\",\"easy to fifteen\",\"easy to twenty\","
        + "\"easy to fifty\",\"east to five\",\"east to ten\",\"as she goes\","
        + "\"ignore\",\"not\",\"cancel\",\"hold\",\"no\",\"belay\",\"repeat\",\"[unk]\"]";
    /**
     * Grammar for the retry after an empty final result whose last partial was a wheel order. It
     * is also used for narrowed retries of a lone side, "two", "ease" or "ease to".
     */
    private static final String WHEEL = "[\"port five\",\"port ten\",\"port fifteen\","
        + "\"port twenty\",\"port thirty\",\"port twenty five\",\"port thirty five\","
        + "\"starboard five\",\"starboard ten\",\"starboard fifteen\",\"starboard twenty\","
        + "\"starboard thirty\",\"starboard twenty five\",\"starboard thirty five\","
        + "\"ease to five\",\"ease to ten\",\"ease to fifteen\",\"ease to twenty\","
        + "\"mid ship\",\"mid ships\",\"amidships\",\"hard a port\",\"hard a starboard\","
        + "\"full ahead\",\"full astern\",\"slow ahead\",\"slow astern\","
        + "\"half ahead\",\"half astern\",\"dead slow ahead\",\"dead slow astern\","
        + "\"steer\",\"easy to five\",\"easy to ten\",\"hold\",\"cancel\",\"not\","
        + "\"ignore\",\"negative\",\"stop\",\"over\",\"no\",\"repeat\",\"[unk]\","
        + "\"meet ship\",\"meet ships\",\"my ship\",\"the ship\","
        + "\"east to five\",\"east to ten\",\"ease to fifty\","
        + "\"port fifty\",\"starboard fifty\",\"same speed\",\"full stop\","
        + "\"repeat\",\"cancel\",\"not\",\"disregard\",\"no\",\"do not\",\"[unk]\","
        + "\"ten\",\"twenty\",\"fifteen\",\"fifty\",\"oh ten\",\"fourteen\",\"oh\","
        + "\"two five\",\"no ten\",\"zero zero\",\"repeat\",\"repeat port ten\","
        + "\"do not\",\"please\",\"hold\",\"negative\",\"stop\",\"cancel\",\"ignore\","
        + "\"one zero\",\"four ten\",\"my ship\",\"east to five\",\"east to ten\","
        + "\"cancel starboard ten\",\"starboard fifty\",\"port fifty\",\"fifty\",\"[unk]\"]";
    /**
     * Grammar used only for the narrowed retry of results such as "four ten", decoded from audio
     * stretched to 114 percent of its length.
     */
    private static final String COMPACT = "[\"port five\",\"port ten\",\"port fifteen\","
        + "\"port twenty\",\"port thirty\",\"port twenty five\",\"port thirty five\","
        + "\"starboard five\",\"starboard ten\",\"starboard fifteen\",\"starboard twenty\","
        + "\"starboard thirty\",\"starboard twenty five\",\"starboard thirty five\","
        + "\"ease to five\",\"ease to ten\",\"ease to fifteen\",\"ease to twenty\","
        + "\"mid ship\",\"mid ships\",\"amidships\",\"hard a port\",\"hard a starboard\","
        + "\"full ahead\",\"full astern\",\"slow ahead\",\"slow astern\","
        + "\"half ahead\",\"half astern\",\"dead slow ahead\",\"dead slow astern\","
        + "\"steer\",\"zero one two three four five six seven eight nine\","
        + "\"easy to five\",\"easy to ten\",\"hold\",\"cancel\",\"not\",\"ignore\","
        + "\"negative\",\"stop\",\"over\",\"turn\",\"no\",\"repeat\",\"[unk]\","
        + "\"meet ship\",\"meet ships\",\"my ship\",\"the ship\","
        + "\"east to five\",\"east to ten\",\"ease to fifty\","
        + "\"port fifty\",\"starboard fifty\",\"same speed\",\"full stop\","
        + "\"repeat\",\"cancel\",\"not\",\"disregard\",\"no\",\"do not\",\"[unk]\"]";
    /**
     * Steer, side and control words plus every digit pair from zero zero to nine nine. It is used
     * for the narrowed second attempt at a course result.
     */
    private static final String COURSE = "[\"steer\",\"cancel\",\"hold\",\"[unk]\",\"please\",\"no\","
        + "\"repeat\",\"do not\",\"ignore\",\"not\",\"course\",\"port\",\"starboard\","
        + "\"ease to five\",\"over\",\"stop\",\"east to five\",\"east to ten\","
        + "\"zero zero\",\"zero one\",\"zero two\",\"zero three\",\"zero four\","
        + "\"zero five\",\"zero six\",\"zero seven\",\"zero eight\",\"zero nine\","
        + "\"one zero\",\"one one\",\"one two\",\"one three\",\"one four\","
        + "\"one five\",\"one six\",\"one seven\",\"one eight\",\"one nine\","
        + "\"two zero\",\"two one\",\"two two\",\"two three\",\"two four\","
        + "\"two five\",\"two six\",\"two seven\",\"two eight\",\"two nine\","
        + "\"three zero\",\"three one\",\"three two\",\"three three\",\"three four\","
        + "\"three five\",\"three six\",\"three seven\",\"three eight\",\"three nine\","
        + "\"four zero\",\"four one\",\"four two\",\"four three\",\"four four\","
        + "\"four five\",\"four six\",\"four seven\",\"four eight\",\"four nine\","
        + "\"five zero\",\"five one\",\"five two\",\"five three\",\"five four\","
        + "\"five five\",\"five six\",\"five seven\",\"five eight\",\"five nine\","
        + "\"six zero\",\"six one\",\"six two\",\"six three\",\"six four\","
        + "\"six five\",\"six six\",\"six seven\",\"six eight\",\"six nine\","
        + "\"seven zero\",\"seven one\",\"seven two\",\"seven three\",\"seven four\","
        + "\"seven five\",\"seven six\",\"seven seven\",\"seven eight\",\"seven nine\","
        + "\"eight zero\",\"eight one\",\"eight two\",\"eight three\",\"eight four\","
        + "\"eight five\",\"eight six\",\"eight seven\",\"eight eight\",\"eight nine\","
        + "\"nine zero\",\"nine one\",\"nine two\",\"nine three\",\"nine four\","
        + "\"nine five\",\"nine six\",\"nine seven\",\"nine eight\",\"nine nine\"]";
    /**
     * Regular expression for one digit word, shared by the course, gap and retry checks.
     */
    static final String DIGIT = "(?:zero|one|two|three|four|five|six|seven|eight|nine)";

    // Phrases appended to the order grammar for a second, contrasting decode.
    private static final String CONTRAST =
        "[\"port five\",\"port ten\",\"port fifteen\",\"port twenty\",\"port twenty five\","
            + "\"port thirty\",\"port thirty five\",\"starboard five\",\"starboard ten\","
            + "\"starboard fifteen\",\"starboard twenty\",\"starboard twenty five\","
            + "\"starboard thirty\",\"starboard thirty five\","
            + "\"dead slow ahead\",\"slow ahead\",\"half ahead\",\"full ahead\","
            + "\"dead slow astern\",\"slow astern\",\"half astern\",\"full astern\","
            + "\"midships\",\"steady\",\"steady as she goes\","
            + "\"hard a port\",\"hard a starboard\",\"stop engine\","
            + "\"ease to ten\",\"ease to five\",\"mid ship\",\"mid ships\",\"amidships\","
            + "\"ease to fifteen\",\"ease to twenty\","
            + "\"meet ship\",\"meet ships\",\"my ship\",\"the ship\","
            + "\"east to five\",\"east to ten\",\"ease to fifty\","
            + "\"port fifty\",\"starboard fifty\",\"same speed\",\"full stop\","
            + "\"repeat\",\"cancel\",\"not\",\"disregard\",\"no\",\"do not\",\"[unk]\","
            + "\"meet ship\",\"meet ships\",\"my ship\",\"the ship\","
            + "\"east to five\",\"east to ten\",\"ease to fifty\","
            + "\"port fifty\",\"starboard fifty\",\"same speed\",\"full stop\","
            + "\"repeat\",\"cancel\",\"not\",\"disregard\",\"no\",\"do not\",\"[unk]\"]";

    /**
     * Reported only by diag.
     */
    static final String ENGINE = "2";
    /**
     * Samples a complete-order partial must stay unchanged before listening ends: 7200 / 16000 =
     * 0.45 s. HOLD_GROW is 13600, or 0.85 s, for phrases mayGrow accepts.
     */
    static final int HOLD = 7200;
    static final int HOLD_GROW = 13600;
    /**
     * Threshold on LeadIn.snr. A lower value caps confidence at 0.60.
     */
    static final double SNR_MIN = 10.0;

    /**
     * Runs every load, capture and shutdown task one at a time in submission order. As a result,
     * model and the three grammar strings are only read and written on this thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Session counter. start_listening and cancel increment it, and a capture whose stored number
     * no longer equals it treats itself as stale.
     */
    private final AtomicInteger token = new AtomicInteger();
    /**
     * Model and grammars are filled by loadModel. contrast and easeGrammar are the order grammar
     * with CONTRAST or EASE spliced on.
     */
    private Model model;
    private String grammar;
    private String contrast;
    private String easeGrammar;
    /**
     * Flags shared between the Godot calling thread and the worker. finish asks the running
     * capture to drain and stop, and active stays true from start_listening until that session
     * publishes or is cancelled.
     */
    private volatile boolean active;
    private volatile boolean preparing;
    private volatile boolean finish;
    private volatile boolean closed;
    /**
     * Last published capture or setup error, reported by diag. capture works on a local of the
     * same name until it publishes.
     */
    private volatile int error;
    /**
     * Takes the values Standby, Preparing, Ready or Setup failed, and is shown by diag and
     * check_languages.
     */
    private volatile String status = "Standby";

    public BridgeOffline(Godot godot) {
        super(godot);
    }

    @Override public String getPluginName() {
        return "VeslxSpeech";
    }

    /**
     * recheck carries the heard text, a proposed hypothesis and a confidence. result carries text
     * and a confidence clamped to 0.01–1.
     */
    @Override public Set<SignalInfo> getPluginSignals() {
        return new HashSet<>(Arrays.asList(
            new SignalInfo("recheck", String.class, String.class, Float.class),
            new SignalInfo("result", String.class, Float.class),
            new SignalInfo("partial", String.class),
            new SignalInfo("alternatives", String.class),
            new SignalInfo("note", String.class),
            new SignalInfo("offline_unavailable"),
            new SignalInfo("error", Integer.class),
            new SignalInfo("ready"),
            new SignalInfo("ended"),
            new SignalInfo("level", Float.class)
        ));
    }

    /**
     * Both availability checks only report that the plugin has not been destroyed. They do not
     * look at the model or the microphone.
     */
    @UsedByGodot public boolean is_available() {
        return !closed;
    }

    @UsedByGodot public boolean is_on_device_available() {
        return !closed;
    }

    @UsedByGodot public boolean is_listening() {
        return active;
    }

    /**
     * capture separately maps a SecurityException from opening the recorder to error 9.
     */
    @UsedByGodot public boolean mic_granted() {
        return getContext().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    @UsedByGodot public String get_mode() {
        return "bridge_offline";
    }

    /**
     * One pipe-separated line of key=value pairs: device, setup status, permission, last error and
     * ENGINE.
     */
    @UsedByGodot public String diag() {
        return "sdk=" + Build.VERSION.SDK_INT
            + "|maker=" + Build.MANUFACTURER + " " + Build.MODEL
            + "|recogniser=true|on_device=true|embedded=" + status
            + "|permission=" + mic_granted()
            + "|error=" + error
            + "|engine=" + ENGINE;
    }

    @UsedByGodot public void check_languages(String requested) {
        // The note is queued behind any load this prepare started, so it reports the status that
        // load leaves. If prepare returned early, it reports the current status.
        prepare(requested);
        if (!closed) worker.execute(() -> emitSignal("note", "langs:English \u00b7 " + status));
    }

    /**
     * Synchronized so two calls cannot both queue a load. It does nothing while a load is pending,
     * while listening, or once Ready; capture loads the model itself when needed.
     */
    @UsedByGodot public synchronized void prepare(String requested) {
        if (closed || preparing || active || "Ready".equals(status)) return;
        preparing = true;
        worker.execute(() -> {
            try {
                // Any failure, errors included, becomes status Setup failed and error -4 instead
                // of propagating. preparing is cleared either way so a later call can retry.
                loadModel();
            } catch (Throwable ignored) {
                status = "Setup failed";
                error = -4;
            } finally {
                preparing = false;
            }
        });
    }

    /**
     * Unpacks the model archive once, builds the grammars and opens the model. Once a model is
     * open it returns at once, so the call in capture costs nothing after a successful prepare.
     */
    private void loadModel() throws Exception {
        if (model != null) return;
        Context appContext = getContext();
        status = "Preparing";
        File root = new File(appContext.getFilesDir(), "bridge-en-015");
        File marker = new File(root, "installed");
        // The marker is written only after the model opens. An interrupted or failed setup
        // therefore extracts again on the next call.
        if (!marker.exists()) {
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException();
            // The asset is an XZ-compressed ZIP, read through 64 KiB buffered streams.
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(
                    new XZInputStream(new BufferedInputStream(
                        appContext.getAssets().open("bridge-en.xz"), 65536)), 65536))) {
                ZipEntry entry;
                byte[] buffer = new byte[65536];
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    // Drops the first path segment so the archive's top folder is not recreated:
                    // "top/am/file" is written to root/am/file. A name without '/' is kept whole,
                    // because indexOf returns -1.
                    String name = entry.getName().substring(entry.getName().indexOf('/') + 1);
                    File out = new File(root, name);
                    // Fails the whole load if an entry resolves outside root, for example through
                    // "../".
                    if (!out.getCanonicalPath().startsWith(root.getCanonicalPath() + "/")) {
                        throw new IOException();
                    }
                    // Parents are created per file because directory entries are skipped.
                    out.getParentFile().mkdirs();
                    try (FileOutputStream stream = new FileOutputStream(out)) {
                        int read;
                        while ((read = zip.read(buffer)) != -1) stream.write(buffer, 0, read);
                    }
                }
            }
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            appContext.getAssets().open("orders.json"), "UTF-8"))) {
            // Only the first line of orders.json is read, so it must hold the whole JSON array.
            // Re-serialising it gives the compact form that the splices below depend on.
            grammar = new JSONArray(reader.readLine()).toString();
            // Joins two arrays by cutting the first one's closing bracket and the second one's
            // opening bracket: ["a","b"] and ["c"] give ["a","b","c"].
            easeGrammar = grammar.substring(0, grammar.length() - 1) + "," + EASE.substring(1);
            contrast = grammar.substring(0, grammar.length() - 1) + "," + CONTRAST.substring(1);
        }
        try {
            // If opening the model throws, the marker is deleted so the extraction is redone next
            // time. The failure then passes to the caller, which sets the error code.
            model = new Model(root.getAbsolutePath());
            marker.createNewFile();
            status = "Ready";
            error = 0;
        } catch (Throwable preparationFailure) {
            marker.delete();
            throw preparationFailure;
        }
    }

    /**
     * Each start takes a new session number, which makes any running or queued capture stale, and
     * queues its own capture behind it. finish is reset so an earlier stop cannot end the new
     * session. requested and mode are not read.
     */
    @UsedByGodot public synchronized void start_listening(String requested, String mode) {
        if (closed) return;
        int session = token.incrementAndGet();
        active = true;
        finish = false;
        worker.execute(() -> capture(session));
    }

    /**
     * Only requests an end. capture then reads 3200 more samples (0.2 s) and finalises normally.
     */
    @UsedByGodot public void stop_listening() {
        finish = true;
    }

    /**
     * The running capture becomes stale, stops at its next check and publishes nothing.
     */
    @UsedByGodot public void cancel() {
        token.incrementAndGet();
        active = false;
        finish = true;
    }

    /**
     * A session stays current until the plugin closes or a newer start or cancel bumps the token.
     */
    private boolean current(int session) {
        return !closed && token.get() == session;
    }

    private AudioRecord open() {
        // At least 32000 bytes, one second of 16-bit mono at 16 kHz, or twice the platform minimum
        // if that is larger.
        int size = Math.max(32000,
            AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT) * 2);
        // Voice recognition input is tried before the plain microphone. A source is kept only if
        // it initialises and actually enters the recording state; otherwise it is released and the
        // next source is tried.
        int[] sources = {MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC};
        for (int source : sources) {
            AudioRecord record = null;
            try {
                record = new AudioRecord(source, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                    record.startRecording();
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        return record;
                    }
                }
            } catch (SecurityException denied) {
                // A permission refusal is not retried on the next source. It is rethrown so
                // capture reports error 9.
                if (record != null) record.release();
                throw denied;
            } catch (RuntimeException ignored) {
            }
            if (record != null) record.release();
        }
        // Null when no source could record, which capture reports as error 3.
        return null;
    }

    // Spectral fingerprint of the trimmed utterance: 16 slices of 12 band
    // energies, one hex digit each relative to the slice mean.
    static String shape(short[] audio, int length) {
        // Needs at least 4000 samples (a quarter second) and a length within the array. This and
        // every later failed check return the empty string, and the caller then sends no note.
        if (audio == null || length < RATE / 4 || length > audio.length) return "";
        // Windows are 320 samples, or 20 ms. power holds each window's mean squared sample and
        // peak holds the largest.
        int window = RATE / 50;
        int windows = length / window;
        double[] power = new double[windows];
        double peak = 0;
        for (int i = 0; i < windows; i++) {
            double sum = 0;
            for (int j = 0; j < window; j++) {
                double sample = audio[i * window + j];
                sum += sample * sample;
            }
            power[i] = sum / window;
            peak = Math.max(peak, power[i]);
        }
        // Gives up when the loudest window's mean square is below 6400, an RMS of 80.
        if (peak < 100 * 64.0) return "";
        // Leading and trailing windows below 1.1 percent of peak power are trimmed. Between 10 and
        // 112 windows must lie between first and last, about 0.2 to 2.24 s.
        int first = 0;
        int last = windows - 1;
        while (first < last && power[first] < peak * 0.011) first++;
        while (last > first && power[last] < peak * 0.011) last--;
        int count = last - first;
        if (count < 10 || count > 112) return "";

        double[] centres = {250, 370, 500, 660, 860, 1100, 1400, 1780, 2220, 2820, 3500, 4450};
        double[] energies = new double[centres.length];
        StringBuilder out = new StringBuilder(24 * 8);
        for (int slice = 0; slice < 16; slice++) {
            // Sample position at the middle of each of 16 equal slices of the trimmed span. With
            // first = 5 and count = 31, slice 0 sits at 1600 + 10240 × 0.5 / 16 = 1920.
            double centre = (first * window) + ((count + 1) * window) * (slice + 0.5) / 16.0;
            double total = 0;
            for (int band = 0; band < centres.length; band++) {
                double average = 0;
                // Each band sums three windows shifted by -160, 0 and +160 samples. They are tuned
                // to 0.955, 1.0 and 1.045 times the centre frequency.
                for (int take = -1; take <= 1; take++) {
                    // The start is clamped so the window never begins before sample 0 or runs past
                    // length.
                    int end = Math.min(length - window,
                        Math.max(0, take * (window / 2) + (int) centre - window / 2));
                    double scale = take * 0.045 + 1.0;
                    // Goertzel coefficient 2·cos(2πf/RATE) for this band and shift.
                    double coefficient = 2.0 * Math.cos(
                        2.0 * Math.PI * centres[band] * scale / RATE);
                    double prior = 0;
                    double current = 0;
                    for (int i = end; i < end + window; i++) {
                        // Each sample is pre-emphasised as x[i] − 0.93·x[i−1] before entering the
                        // recurrence. The previous sample counts as zero at index 0.
                        double value = audio[i] - (i == 0 ? 0 : audio[i - 1]) * 0.93
                            + coefficient * current - prior;
                        prior = current;
                        current = value;
                    }
                    // Goertzel power from the last two states, floored at zero against rounding.
                    average += Math.max(0,
                        current * current + prior * prior - current * coefficient * prior);
                }
                // Dividing by peak and taking log(1 + ratio) makes loud and quiet recordings
                // comparable.
                energies[band] = Math.log(average / peak + 1.0);
                total += energies[band];
            }
            total /= centres.length;
            for (double energy : energies) {
                // Each band is taken relative to the slice mean, scaled by 1.7 and offset by 7.5,
                // so a band exactly at the mean gives round(7.5) = 8. The value is clamped to
                // 0–15, and a non-empty result has 16 × 12 = 192 characters.
                int quantised = (int) Math.round((energy - total) * 1.7 + 7.5);
                out.append("0123456789abcdef".charAt(Math.min(15, Math.max(0, quantised))));
            }
        }
        return out.toString();
    }

    static boolean profilePhrase(String phrase) {
        // Side-and-number pairs, including forms such as "fife" and "board", for which capture
        // sends the vxshape fingerprint note.
        return phrase.matches("(?:port|starboard|star board|board|four) (?:five|fife|ten)");
    }

    static boolean needsContrast(String phrase) {
        // Orders that, when their confidence is below 0.86, trigger the contrasting second decode.
        return phrase.matches("mid ship|mid ships|amidships|amid ships|wheel amidships"
            + "|(?:ease to|port|starboard) (?:five|ten|fifteen)"
            + "|full ahead|full astern");
    }

    static boolean veto(String phrase) {
        // Matches the listed phrases outright, or any phrase that contains a negating or control
        // word as a whole word. "do not port ten" and "cancel" match; "nothing" does not.
        return phrase.matches("meet ship|meet ships|my ship|the ship|east to five|east to ten"
            + "|ease to fifty|port fifty|starboard fifty|same speed|full stop"
            + "|.*(?:^| )(?:no|not|disregard|repeat|cancel|hold|belay|ignore)(?: .*|$)");
    }

    // Three digit words whose first two repeat, with a long pause between two of them.
    static boolean suspectGap(String phrase, JSONArray words) throws Exception {
        // Needs exactly three timed words that are all digit words, with the first two equal, such
        // as "one one five".
        if (words == null || words.length() != 3) return false;
        String[] parts = phrase.split(" ");
        if (parts.length != 3 || !parts[0].equals(parts[1])) return false;
        for (String part : parts) if (!part.matches(DIGIT)) return false;
        for (int i = 1; i < words.length(); i++) {
            // A missing start counts as 0 and a missing end as 11, which makes that gap negative.
            // A word ending at 0.40 followed by one starting at 0.70 gives 0.30, which is at least
            // 0.265, so the result is suspect.
            double gap = words.getJSONObject(i).optDouble("start", 0)
                - words.getJSONObject(i - 1).optDouble("end", 11);
            if (gap >= 0.265) return true;
        }
        return false;
    }

    static boolean canRetry(String phrase) {
        // Fragments worth a resampled retry: digit pairs with or without steer, "four" plus a
        // wheel number, and single partial words.
        return phrase.matches("(?:steer )?" + DIGIT + " " + DIGIT)
            || phrase.matches("four (?:five|ten|fifteen|twenty|thirty)")
            || phrase.matches("two|ease|ease to|mid|amid|ships|port|starboard");
    }

    // Decodes the kept audio again with another grammar; percent != 100 resamples it
    // by linear interpolation.
    private JSONObject retryAudio(short[] audio, int audioLength, int session, String retryGrammar,
            int percent, long deadline) throws Exception {
        // Same word and endpointer settings as the main recognizer. try-with-resources closes the
        // recognizer on every return.
        JSONObject summary = null;
        try (Recognizer recognizer = new Recognizer(model, RATE, retryGrammar)) {
            recognizer.setWords(true);
            recognizer.setEndpointerDelays(5, 0.6f, 11);
            short[] block = new short[800];
            // Output sample k is read at input position k × 100 / percent. Percent 90 therefore
            // yields about 90 percent as many samples, which speeds the speech up, and 114 yields
            // about 114 percent.
            int scaledLength = percent == 100 ? audioLength : (audioLength - 1) * percent;
            for (int position = 0; position < scaledLength; ) {
                // Checked once per 800-sample block. A cancel, a newer session or a passed
                // deadline abandons the decode with null.
                if (!current(session) || System.nanoTime() > deadline) return null;
                int fill = 0;
                while (fill < block.length && position < scaledLength) {
                    if (percent == 100) {
                        block[fill++] = audio[position++];
                    } else {
                        // Linear interpolation. At percent 90 and position 100, sourceBefore is 1
                        // and fraction 10, giving (audio[1]·80 + audio[2]·10)/90. position stays
                        // below (audioLength−1)·percent, so sourceBefore + 1 is always in range.
                        int sourceBefore = position / percent;
                        int fraction = position % percent;
                        block[fill++] = (short) ((audio[sourceBefore] * (percent - fraction)
                            + audio[sourceBefore + 1] * fraction) / percent);
                        position += 100;
                    }
                }
                // The first endpoint with non-empty text ends the decode early. Endpoints with
                // empty text are discarded and decoding continues.
                if (recognizer.acceptWaveForm(block, fill)) {
                    summary = new JSONObject(recognizer.getResult());
                    if (!summary.optString("text", "").isEmpty()) break;
                    summary = null;
                }
            }
            if (summary == null) summary = new JSONObject(recognizer.getFinalResult());
            JSONArray words = summary.optJSONArray("result");
            // Rejects results with no timed words or more than eight, and any result finished
            // after the deadline or for a stale session.
            if (words == null || words.length() == 0 || words.length() > 8) return null;
            return System.nanoTime() <= deadline && current(session) ? summary : null;
        }
    }

    // Partials that already form a whole order; listening ends once such a partial
    // stays unchanged long enough.
    static boolean completeOrder(String phrase) {
        // Matches whole orders such as "port twenty five", "hard over to port" or "steer oh four
        // five".
        return phrase.matches("(?:port|starboard) (?:five|ten|fifteen|twenty|twenty five|thirty"
            + "|thirty five)|hard (?:a |to |over |over to )?(?:port|starboard)"
            + "|mid ships?|amidships|steady|steady as she goes"
            + "|ease to (?:five|ten|fifteen|twenty)"
            + "|(?:dead slow|slow|half|full) (?:ahead|astern)|stop engines?"
            + "|steer (?:oh|" + DIGIT + ") " + DIGIT + " " + DIGIT);
    }

    static boolean mayGrow(String phrase) {
        // Complete orders that may still grow, such as "port twenty" into "port twenty five" or
        // "steady" into "steady as she goes". These wait HOLD_GROW instead of HOLD.
        return phrase.matches("(?:port|starboard) (?:twenty|thirty)|steady|hard (?:port|starboard)");
    }

    /**
     * Runs one session on the worker, from model load to a single published outcome. The locals
     * text, confidence, hypothesis, burst and error gather that outcome. They are published
     * together at the end only if the session is still current.
     */
    private void capture(int session) {
        Recognizer recognizer = null;
        AudioRecord record = null;
        String hypothesis = null;
        String text = "";
        float confidence = 1;
        boolean wrongEdge = false;
        boolean burst = false;
        int error = 0;
        short[] heard = null;
        int heardLength = 0;
        try {
            if (!current(session)) return;
            // Loads the model when prepare has not, so starting without prepare still works.
            loadModel();
            if (!current(session)) return;
            recognizer = new Recognizer(model, RATE, grammar);
            recognizer.setWords(true);
            recognizer.setEndpointerDelays(5, 0.6f, 11);
            // LeadIn is fed the raw reads. Denoise output is what the recognizer and the kept copy
            // both receive.
            LeadIn lead = new LeadIn();
            Denoise denoiser = new Denoise();
            if (!current(session)) return;
            record = open();
            if (record != null) {
                if (!current(session)) return;
                // ready is sent only once the microphone is recording.
                emitSignal("ready");
                // Keeps up to six seconds (96000 samples) of denoised audio for fingerprints and
                // second decodes.
                heard = new short[RATE * 6];
                short[] audio = new short[800];
                // process reports how many samples it wrote into filtered, which may be zero. Only
                // that many are kept and decoded.
                short[] filtered = new short[Denoise.capacity(audio.length)];
                int read;
                int total = 0;
                int partialTotal = 0;
                String partial = "";
                String accepted = null;
                // drainTotal stays -1 until a stop is requested. quietTotal is the sample count
                // when the partial last changed.
                int drainTotal = -1;
                int quietTotal = 0;
                // Listening lasts at most 11 seconds (176000 samples).
                while (current(session) && total < RATE * 11) {
                    // After a stop, 3200 more samples (0.2 s) are read so the end of the utterance
                    // reaches the recognizer.
                    if (finish && drainTotal < 0) drainTotal = total + 3200;
                    if (drainTotal >= 0 && total >= drainTotal) break;
                    read = record.read(audio, 0, audio.length);
                    // A failed or empty read aborts the session, and the outer handler turns it
                    // into error 3.
                    if (read <= 0) throw new IOException();
                    total += read;
                    lead.feed(audio, read);
                    int denoised = denoiser.process(audio, read, filtered);
                    // On overflow, heardLength is set one past the array. That value later
                    // disables fingerprints and all second decodes.
                    if (heardLength + denoised <= heard.length) {
                        System.arraycopy(filtered, 0, heard, heardLength, denoised);
                        heardLength += denoised;
                    } else heardLength = heard.length + 1;
                    // An endpoint with non-empty text ends listening at once and replaces the
                    // final result.
                    if (denoised > 0 && recognizer.acceptWaveForm(filtered, denoised)) {
                        String candidate = recognizer.getResult();
                        if (!new JSONObject(candidate).optString("text").isEmpty()) {
                            accepted = candidate;
                            break;
                        }
                    }
                    // Every 1600 samples (0.1 s), a level and the partial are checked.
                    if (total >= partialTotal) {
                        if (!current(session)) continue;
                        partialTotal = total + 1600;
                        double energy = 0;
                        for (int j = 0; j < read; j++) energy += (double) audio[j] * audio[j];
                        // Level is 3·log10(1 + mean square) − 11. Silence gives −11, and a mean
                        // square of 10^6 gives 7.
                        emitSignal("level",
                            (float) (Math.log10(1 + energy / read) * 3.0 - 11.0));
                        String next = new JSONObject(recognizer.getPartialResult())
                            .optString("partial");
                        // An unchanged partial ends listening only if it is a whole order held for
                        // HOLD samples, or HOLD_GROW for growable ones. "port ten" first seen at
                        // total 16000 ends listening once total reaches 23200.
                        if (next.equals(partial)) {
                            if (!completeOrder(next)) continue;
                            int required = mayGrow(next) ? HOLD_GROW : HOLD;
                            if (total - quietTotal >= required) break;
                            continue;
                        }
                        // A changed partial that is a profile phrase gets a fingerprint note, as
                        // long as the kept copy has not overflowed.
                        if (profilePhrase(next) && heardLength <= heard.length && current(session)) {
                            String fingerprint = shape(heard, heardLength);
                            if (!fingerprint.isEmpty() && current(session)) {
                                emitSignal("note", "vxshape:" + fingerprint);
                            }
                        }
                        if (current(session)) emitSignal("partial", next);
                        partial = next;
                        quietTotal = total;
                    }
                }
                // A stale session returns here without publishing. The finally block still stops
                // the recorder and closes the recognizer.
                if (!current(session)) return;
                try {
                    record.stop();
                } catch (IllegalStateException ignored) {
                }
                record.release();
                record = null;
                // ended is sent once recording stops, before the final and any second decode.
                emitSignal("ended");
                // -1 makes every later heardLength > 0 test fail.
                if (heardLength > heard.length) heardLength = -1;
                JSONObject summary = new JSONObject(
                    accepted != null ? accepted : recognizer.getFinalResult());
                JSONArray words = summary.optJSONArray("result");
                // Without timed words only the text is used.
                if (words == null) {
                    text = summary.optString("text", "").trim();
                } else {
                    JSONArray clean = new JSONArray();
                    int first = 0;
                    int last = words.length() - 1;
                    // [unk] words at either edge are dropped and set wrongEdge. "[unk] port ten"
                    // becomes "port ten" with confidence capped at 0.60, while an inner [unk]
                    // makes the result error 18.
                    while (first <= last
                        && "[unk]".equals(words.getJSONObject(first).optString("word"))) {
                        wrongEdge = true;
                        first++;
                    }
                    while (last >= first
                        && "[unk]".equals(words.getJSONObject(last).optString("word"))) {
                        wrongEdge = true;
                        last--;
                    }
                    StringBuilder joined = new StringBuilder();
                    for (; first <= last; first++) {
                        clean.put(words.getJSONObject(first));
                        if (joined.length() > 0) joined.append(' ');
                        joined.append(words.getJSONObject(first).optString("word"));
                    }
                    text = joined.toString();
                    words = clean;
                }
                // The fingerprint is sent again for a cleaned profile phrase, this time from all
                // the kept audio.
                if (profilePhrase(text) && heardLength > 0 && current(session)) {
                    String fingerprint = shape(heard, heardLength);
                    if (!fingerprint.isEmpty() && current(session)) {
                        emitSignal("note", "vxshape:" + fingerprint);
                    }
                }
                // Error 7 when nothing was heard, and 18 when only edge [unk] words were heard,
                // when there are no timed words, or when an inner [unk] remains. Otherwise
                // confidence is the lowest per-word conf, and a missing conf counts as 0.
                if (text.isEmpty()) error = wrongEdge ? 18 : 7;
                else if (words == null || words.length() == 0 || text.contains("[unk]")) {
                    error = 18;
                } else {
                    confidence = 1;
                    for (int i = 0; i < words.length(); i++) {
                        confidence = Math.min(confidence,
                            (float) words.getJSONObject(i).optDouble("conf", 0));
                    }
                }
                // From here on, error == 0 means words is non-empty, so the first and last words
                // always exist.
                if (error == 0 && wrongEdge) confidence = Math.min(confidence,
                    0.60f);
                // A true answer for the first word's start, or NaN if none, adds the vxlead note
                // before the result.
                if (error == 0 && lead.burstBefore(words.getJSONObject(0).optDouble("start", Double.NaN))) {
                    burst = true;
                }
                // A repeated-digit triple with a long pause caps confidence at 0.60.
                if (error == 0 && suspectGap(text, words)) {
                    confidence = Math.min(confidence, 0.60f);
                }
                if (error == 0) {
                    // SNR covers the span from the first word's start to the last word's end. It
                    // is sent as a vxsnr note and caps confidence when below SNR_MIN; NaN changes
                    // nothing.
                    double snr = lead.snr(words.getJSONObject(0).optDouble("start", Double.NaN),
                        words.getJSONObject(words.length() - 1).optDouble("end", Double.NaN));
                    if (!Double.isNaN(snr)) {
                        if (current(session)) emitSignal("note", "vxsnr:" + Math.round(snr));
                        if (snr < SNR_MIN) {
                            confidence = Math.min(confidence, 0.60f);
                        }
                    }
                }

                // A three-word order said twice with a clear pause is offered as a recheck.
                if (error == 0 && words.length() == 6 && confidence
                        >= 0.90f) {
                    // Both halves must match exactly, and the pause between words three and four
                    // must be 0.32–1.5 s. "port twenty five port twenty five" with 1.10 and 1.60
                    // as those times gives 0.50, so hypothesis "port twenty five" results.
                    String[] parts = text.split(" ");
                    if (parts.length == 6) {
                        hypothesis = parts[0] + " " + parts[1] + " " + parts[2];
                        double gap = words.getJSONObject(3).optDouble("start", 0)
                            - words.getJSONObject(2).optDouble("end", 11);
                        if (!text.equals(hypothesis + " " + hypothesis)
                                || gap < 0.32 || gap > 1.5) hypothesis = null;
                    }
                }

                // Only a side followed by five, ten, twenty or thirty qualifies as the last
                // partial.
                if (error == 7 && heardLength > 0 && current(session)
                        && partial.matches("(port|starboard) (five|ten|twenty|thirty)")) {
                    // Nothing final, but the last partial was a wheel order: decode it again.
                    recognizer.close();
                    // Cleared after closing so the finally block does not close it again.
                    recognizer = null;
                    // Each second decode gets 1.25 s from its start.
                    long deadline = System.nanoTime() + 1_250_000_000L;
                    try {
                        JSONObject retained = retryAudio(heard, heardLength, session,
                            WHEEL, 100, deadline);
                        if (retained != null) {
                            String retainedText = retained.optString("text", "").trim();
                            JSONArray retainedWords = retained.getJSONArray("result");
                            // The retry must reproduce the two-word partial, or the result becomes
                            // error 17. A confidence from 0.90 to 1 turns it into a recheck;
                            // otherwise, or on a null retry, error 7 stands.
                            if (!retainedText.equals(partial) || retainedWords.length() != 2) {
                                error = 17;
                            } else {
                                float retainedConfidence = (float) Math.min(
                                    retainedWords.getJSONObject(0).optDouble("conf", 0),
                                    retainedWords.getJSONObject(1).optDouble("conf", 0));
                                if (retainedConfidence >= 0.90f && retainedConfidence <= 1) {
                                    text = partial;
                                    hypothesis = retainedText;
                                    confidence = retainedConfidence;
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        // Any exception here, including a missing result array, gives error 18.
                        error = 18;
                    }
                } else if (heardLength > 0 && current(session) && error == 0
                        && confidence < 0.86f && needsContrast(text)) {
                    // Low-confidence order: a contrasting grammar may veto it or raise confidence.
                    recognizer.close();
                    recognizer = null;
                    try {
                        // Chooses the contrasting grammar: TEN for "port ten", easeGrammar for
                        // "ease to five" or "ease to ten", and contrast otherwise.
                        String alternate = text.equals("port ten") ? TEN
                            : text.equals("ease to five") || text.equals("ease to ten")
                                ? easeGrammar
                                : contrast;
                        JSONObject retained = retryAudio(heard, heardLength, session,
                            alternate, 100, System.nanoTime() + 1_250_000_000L);
                        if (retained != null) {
                            String retainedText = retained.optString("text", "").trim();
                            // A veto phrase, or "port ten" heard again as "port town" or "port
                            // then", rejects the order with error 17.
                            if (veto(retainedText)) {
                                error = 17;
                            } else if (text.equals("port ten")
                                    && (retainedText.equals("port town")
                                        || retainedText.equals("port then"))) {
                                error = 17;
                            } else if (retainedText.equals(text)) {
                                JSONArray retainedWords = retained.getJSONArray("result");
                                float retainedConfidence = 1;
                                for (int i = 0; i < retainedWords.length(); i++) {
                                    retainedConfidence = Math.min(retainedConfidence,
                                        (float) retainedWords.getJSONObject(i)
                                            .optDouble("conf", 0));
                                }
                                // Agreement with the same word count and a higher confidence
                                // raises the score but caps it at 0.85, under the 0.86 trigger:
                                // 0.70 with a retry at 0.93 becomes 0.85. Disagreement and
                                // failures leave the first result as it was.
                                if (retainedWords.length() == words.length()
                                        && retainedConfidence > confidence
                                        && retainedConfidence <= 1) {
                                    confidence = Math.min(retainedConfidence, 0.85f);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                } else if (heardLength > 0 && current(session) && canRetry(text)
                        && (error == 0 || text.equals("two"))) {
                    // Fragmentary or doubtful result: try resampled decodes for a fuller order.
                    recognizer.close();
                    recognizer = null;
                    long deadline = System.nanoTime() + 1_250_000_000L;
                    try {
                        // Classifies the fragment: a course pair such as "one two", "four" plus a
                        // number such as "four ten", a lone side, or "two", "ease" or "ease to".
                        boolean courseRequested = text.matches("(?:steer )?" + DIGIT + " " + DIGIT);
                        boolean fourRequested = text.matches("four (ten|five|twenty|thirty)");
                        boolean sideRequested = text.equals("port")
                            || text.equals("starboard");
                        boolean wheelRequested = sideRequested
                            || text.matches("two|ease|ease to");
                        // Course pairs and "two"/"ease" fragments first try the full grammar at 84
                        // percent, then COURSE or WHEEL at 90. Lone sides and "four" fragments go
                        // straight to WHEEL at 90 or COMPACT at 114. Other fragments get only the
                        // full-grammar attempt.
                        for (int attempt = 0; attempt < 2
                                && current(session)
                                && System.nanoTime() < deadline; attempt++) {
                            boolean scoped = sideRequested
                                || fourRequested
                                || attempt == 1;
                            if (attempt == 1
                                    && (fourRequested || sideRequested
                                        || (!wheelRequested && !courseRequested))) break;
                            String restricted = scoped
                                ? fourRequested
                                    ? COMPACT
                                    : wheelRequested
                                        ? WHEEL
                                        : COURSE
                                : grammar;
                            JSONObject retained = retryAudio(heard, heardLength, session,
                                restricted, scoped
                                    ? fourRequested ? 114 : 90 : 84,
                                deadline);
                            // A null decode moves on to the next attempt. A veto stops retrying
                            // and keeps the first result.
                            if (retained == null) continue;
                            String retainedText = retained.optString("text", "").trim();
                            if (veto(retainedText)) break;
                            JSONArray retainedWords = retained.getJSONArray("result");
                            // Support is the retry's lowest per-word confidence.
                            float retainedSupport = 1;
                            for (int i = 0; i < retainedWords.length(); i++) {
                                retainedSupport = Math.min(retainedSupport,
                                    (float) retainedWords.getJSONObject(i)
                                        .optDouble("conf", 0));
                            }
                            // A retry is adopted only if it is new, has no [unk], and has 0.65
                            // support, or 0.90 when narrowed. A narrowed retry must also fit its
                            // fragment: a course pair gains one word, "four ten" becomes "port
                            // ten", "port" gains words after it, and "two" becomes ease or easy to
                            // five, ten or twenty.
                            if (!retainedText.contains("[unk]") && !retainedText.isEmpty()
                                    && !retainedText.equals(text)
                                    && (!scoped || retainedSupport >= 0.90f)
                                    && (!(scoped && courseRequested)
                                        || retainedText.split(" ").length
                                            == text.split(" ").length + 1)
                                    && (!(scoped && fourRequested)
                                        || retainedText.equals("port " + text.substring(5)))
                                    && (!(scoped && sideRequested)
                                        || retainedText.startsWith(text + " "))
                                    && (!(scoped && wheelRequested && !sideRequested)
                                        || retainedText.matches(
                                            "(?:ease|easy) to (?:five|ten|twenty)"))
                                    && retainedSupport >= 0.65f) {
                                // Adoption sends a recheck pairing the first text with this retry.
                                hypothesis = retainedText;
                                confidence = retainedSupport;
                                break;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else error = 3;
        } catch (SecurityException denied) {
            // A permission refusal while opening the recorder gives error 9.
            error = 9;
        } catch (Throwable failure) {
            // -4 when no recognizer is held, as when loading or creating it fails, which also
            // marks setup failed. 3 otherwise, as for a failed read.
            error = recognizer == null ? -4 : 3;
            if (error == -4) status = "Setup failed";
        } finally {
            // Kept audio is zeroed on every exit from the session.
            if (heard != null) Arrays.fill(heard, (short) 0);
            // record is still non-null only when the session left before the normal stop, such as
            // a stale return or a failure.
            if (record != null) {
                try {
                    record.stop();
                } catch (Exception ignored) {
                }
                record.release();
            }
            if (recognizer != null) recognizer.close();
        }
        // Synchronized with start_listening and checked again, so a session replaced or cancelled
        // after decoding emits nothing and leaves active and error to the newer one.
        synchronized (this) {
            if (!current(session)) return;
            active = false;
            this.error = error;
            // A hypothesis overrides any error and is sent as a recheck with error cleared to 0.
            // This happens after the empty-result wheel retry, where error 7 would otherwise
            // stand.
            if (hypothesis != null) {
                this.error = 0;
                emitSignal("recheck", text, hypothesis,
                    confidence);
                return;
            }
            if (error == 0 && burst) emitSignal("note", "vxlead");
            // Clamped to 0.01–1, so a word conf of 0 still reports a positive value.
            if (error == 0) emitSignal("result", text,
                Math.max(0.01f, Math.min(1, confidence)));
            else emitSignal("error", error);
        }
    }

    @Override public void onMainPause() {
        // Any running capture stops at its next check and publishes nothing.
        cancel();
    }

    /**
     * Marks the plugin closed so later calls and any running capture stop. It then queues the
     * model's release behind whatever the worker is running, and shutdown lets that queued task
     * finish.
     */
    @Override public synchronized void onMainDestroy() {
        if (closed) return;
        closed = true;
        cancel();
        worker.execute(() -> {
            if (model != null) model.close();
            model = null;
        });
        worker.shutdown();
    }
}
