/*
 * Exposes Android's on-device speech recognizer to a Godot game: exported methods start, stop,
 * cancel, prepare and probe recognition, and recognizer callbacks come back as Godot signals.
 * Calls from the game are posted to the UI thread, where checkThenBegin, support, download and
 * begin run. On Android 13 and later a language is first probed with checkRecognitionSupport, and
 * a confirmed match is cached in checkedFor and chosen so later starts skip the probe. A single
 * recognizer is kept in rec and rebuilt after any error; each start allows one error retry without
 * biasing strings.
 */
package com.teltanex.speech;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.ModelDownloadListener;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public class VeslxSpeech extends GodotPlugin {

    /**
     * Created only by fresh; replaced on every language probe outside a session and, through stale,
     * after any error.
     */
    private SpeechRecognizer rec;
    private boolean listening = false;
    private String lastLang = "en-US";
    private String lastBias = "";
    private String mode = "";
    /**
     * Reset by start_listening; onError sets retried and clears useBias for its single retry.
     */
    private boolean retried = false;
    private boolean useBias = true;
    private String status = "";
    private int lastError = 0;
    /**
     * Language last confirmed by a probe; chosen is the installed entry it matched, or null when
     * the engine reported no languages at all.
     */
    private String checkedFor = null;
    private String chosen = null;
    /**
     * Set by every recognizer error so the next begin builds a new recognizer.
     */
    private boolean stale = false;

    public VeslxSpeech(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "VeslxSpeech";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        return new HashSet<>(Arrays.asList(
                new SignalInfo("result", String.class, Float.class),
                new SignalInfo("alternatives", String.class),
                new SignalInfo("partial", String.class),
                new SignalInfo("error", Integer.class),
                new SignalInfo("offline_unavailable"),
                new SignalInfo("ready"),
                new SignalInfo("ended"),
                new SignalInfo("level", Float.class),
                new SignalInfo("note", String.class)));
    }

    @UsedByGodot
    public boolean is_available() {
        try {
            return SpeechRecognizer.isRecognitionAvailable(getContext());
        } catch (Throwable t) {
            return false;
        }
    }

    @UsedByGodot
    public boolean is_on_device_available() {
        // isOnDeviceRecognitionAvailable exists only from API 31, so older devices report false
        // without calling it.
        if (Build.VERSION.SDK_INT < 31) return false;
        try {
            return SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
        } catch (Throwable t) {
            return false;
        }
    }

    @UsedByGodot
    public String get_mode() {
        return mode;
    }

    @UsedByGodot
    public boolean is_listening() {
        return listening;
    }

    @UsedByGodot
    public void start_listening(String language, String bias) {
        // A null or empty language falls back to en-US; bias is a newline-separated list that
        // intent turns into biasing strings.
        String lang = (language == null || language.isEmpty()) ? "en-US" : language;
        String words = bias == null ? "" : bias;
        // Without on-device recognition the call fails at once with both signals and leaves the
        // recognizer untouched.
        if (!is_on_device_available()) {
            emitSignal("offline_unavailable");
            emitSignal("error", SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
            return;
        }
        // The session state is reset on the UI thread, in order with the callbacks of any earlier
        // session.
        runOnUiThread(() -> {
            lastLang = lang;
            lastBias = words;
            retried = false;
            useBias = true;
            checkThenBegin();
        });
    }

    @UsedByGodot
    public void prepare(String language) {
        String lang = (language == null || language.isEmpty()) ? "en-US" : language;
        if (!is_on_device_available()) return;
        runOnUiThread(() -> {
            lastLang = lang;
            // On API 33+ an unprobed language gets a probe that only reports a note; otherwise
            // this just makes sure a recognizer exists.
            if (Build.VERSION.SDK_INT >= 33 && !lang.equals(checkedFor)) {
                support(false);
            } else if (rec == null) {
                fresh();
            }
        });
    }

    @UsedByGodot
    public String diag() {
        // Pipe-separated summary; status holds the last probe outcome and lastError the last error
        // code.
        return "sdk=" + Build.VERSION.SDK_INT
                + "|maker=" + Build.MANUFACTURER + " " + Build.MODEL
                + "|recogniser=" + is_available()
                + "|on_device=" + is_on_device_available()
                + "|" + status
                + "|error=" + lastError;
    }

    @UsedByGodot
    public void check_languages(String lang) {
        String want = (lang == null || lang.isEmpty()) ? "en-US" : lang;
        runOnUiThread(() -> {
            lastLang = want;
            support(false);
        });
    }

    private Intent intent(boolean withBias) {
        Intent in = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        in.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        in.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lastLang);
        in.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lastLang);
        in.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        in.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        in.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        in.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        // Silence lengths in milliseconds, passed under their string keys.
        in.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 700L);
        in.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 500L);
        // Biasing strings are added only on API 33+, when requested and non-empty; the retry path
        // passes false.
        if (withBias && Build.VERSION.SDK_INT >= 33 && !lastBias.isEmpty()) {
            in.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS,
                    new ArrayList<>(Arrays.asList(lastBias.split("\n"))));
        }
        return in;
    }

    private void fresh() {
        // The old recognizer is destroyed first, and a failing destroy is ignored so it does not
        // stop the new one from being created.
        if (rec != null) {
            try {
                rec.destroy();
            } catch (Throwable ignored) {
            }
            rec = null;
        }
        rec = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
        rec.setRecognitionListener(listener);
    }

    private static String pickLanguage(List<String> list, String lang) {
        if (list == null) return null;
        // An exact case-insensitive match wins; otherwise the first entry with the same language
        // subtag, so en-AU against [en-US, fr-FR] gives en-US and fil-PH skips fi-FI. A null list
        // gives null.
        for (String s : list) if (s.equalsIgnoreCase(lang)) return s;
        String prefix = lang.split("[-_]")[0];
        for (String s : list) {
            if (s.split("[-_]")[0].equalsIgnoreCase(prefix)) return s;
        }
        return null;
    }

    private void checkThenBegin() {
        // Skips the probe when this language was already confirmed; chosen then replaces the
        // requested tag with the installed one it matched.
        if (Build.VERSION.SDK_INT >= 33 && !lastLang.equals(checkedFor)) {
            support(true);
        } else {
            if (chosen != null) lastLang = chosen;
            begin();
        }
    }

    private void support(boolean startAfter) {
        try {
            // Below API 33 there is no support query, so this reports that and starts directly if
            // asked.
            if (Build.VERSION.SDK_INT < 33) {
                emitSignal("note", "langs:unknown (Android 12)");
                if (startAfter) begin();
                return;
            }
            // The probe runs on a newly built recognizer, which begin then reuses; a probe alone
            // during a session asks the running recognizer instead of destroying it.
            if (startAfter || !listening) fresh();
            Intent probe = intent(false);
            Executor exec = getContext().getMainExecutor();
            rec.checkRecognitionSupport(probe, exec, new RecognitionSupportCallback() {
                @Override
                public void onSupportResult(RecognitionSupport s) {
                    List<String> installed = s.getInstalledOnDeviceLanguages();
                    List<String> pending = s.getPendingOnDeviceLanguages();
                    List<String> supported = s.getSupportedOnDeviceLanguages();
                    status = "installed=" + installed
                            + "|pending=" + pending
                            + "|supported=" + (supported == null ? 0 : supported.size());

                    String want = lastLang;
                    String hit = pickLanguage(installed, want);
                    // The result is cached only on a match or when the engine reports empty
                    // installed and supported lists; any other outcome is probed again on the next
                    // start.
                    if (hit != null || (installed != null && installed.isEmpty()
                            && (supported == null || supported.isEmpty()))) {
                        checkedFor = want;
                        chosen = hit;
                    }
                    if (!startAfter) {
                        emitSignal("note", "langs:" + status);
                        return;
                    }
                    // An installed match starts; a pending download reports unavailable; a
                    // supported but missing language triggers a download; non-empty lists without
                    // a match mean not supported; with no language data at all it tries anyway.
                    if (hit != null) {
                        lastLang = hit;
                        begin();
                    } else if (pickLanguage(pending, lastLang) != null) {
                        emitSignal("note", "downloading");
                        emitSignal("error", SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
                    } else if (pickLanguage(supported, lastLang) != null) {
                        download(probe);
                    } else if ((installed != null && !installed.isEmpty())
                            || (supported != null && !supported.isEmpty())) {
                        emitSignal("offline_unavailable");
                        emitSignal("error", SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
                    } else {
                        begin();
                    }
                }

                @Override
                public void onError(int error) {
                    // A failed probe never blocks a start: it falls through to begin.
                    status = "support_check_error=" + error;
                    if (startAfter) begin();
                    else emitSignal("note", "langs:" + status);
                }
            });
        } catch (Throwable t) {
            status = "support_check_failed";
            if (startAfter) begin();
            else emitSignal("note", "langs:" + status);
        }
    }

    private void download(Intent probe) {
        try {
            emitSignal("note", "downloading");
            // On API 34+ the overload with a listener reports scheduling, success and failure as
            // notes; older levels use the plain call.
            if (Build.VERSION.SDK_INT >= 34) {
                rec.triggerModelDownload(probe, getContext().getMainExecutor(), new ModelDownloadListener() {
                    public void onScheduled() {
                        emitSignal("note", "download_scheduled");
                    }

                    public void onSuccess() {
                        emitSignal("note", "downloaded");
                    }

                    public void onError(int code) {
                        emitSignal("note", "download_failed:" + code);
                    }

                    public void onProgress(int pct) {
                    }
                });
            } else {
                rec.triggerModelDownload(probe);
            }
        } catch (Throwable ignored) {
            emitSignal("offline_unavailable");
        }
        // The current start attempt ends with language unavailable whether or not the download was
        // triggered.
        emitSignal("error", SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
    }

    @UsedByGodot
    public void stop_listening() {
        runOnUiThread(() -> {
            // Only a running session is asked to stop; its final results still arrive through the
            // listener.
            if (rec != null && listening) rec.stopListening();
        });
    }

    @UsedByGodot
    public void cancel() {
        runOnUiThread(() -> {
            // Clearing listening first keeps an error callback that follows from retrying.
            listening = false;
            if (rec != null) rec.cancel();
        });
    }

    private void begin() {
        try {
            // Below API 31 this returns without starting or signalling.
            if (Build.VERSION.SDK_INT < 31) return;
            // A missing or stale recognizer is rebuilt. listening is set before startListening so
            // callbacks already see it.
            if (rec == null || stale) fresh();
            stale = false;
            mode = "on_device";
            listening = true;
            rec.startListening(intent(useBias));
        } catch (Throwable t) {
            listening = false;
            // Any failure to start is reported as error -1 and kept for diag.
            lastError = -1;
            emitSignal("error", -1);
        }
    }

    @Override
    public void onMainDestroy() {
        if (rec != null) {
            rec.destroy();
            rec = null;
        }
    }

    /**
     * One listener is shared by every recognizer that fresh creates.
     */
    private final RecognitionListener listener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle p) {
            emitSignal("ready");
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            emitSignal("level", rmsdB);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            emitSignal("ended");
        }

        @Override
        public void onError(int error) {
            lastError = error;
            // Errors worth one retry on a fresh recognizer without biasing strings.
            boolean engine = error == SpeechRecognizer.ERROR_CLIENT
                    || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                    || error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                    || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY;
            // Every error makes the next begin rebuild the recognizer, whether or not a retry
            // follows.
            stale = true;
            // One retry per start_listening, only while still listening and without biasing; it is
            // posted to the UI thread rather than run inside the callback.
            if (engine && !retried && listening) {
                retried = true;
                useBias = false;
                runOnUiThread(VeslxSpeech.this::begin);
                return;
            }
            listening = false;
            // Language errors and network or server errors also raise offline_unavailable before
            // the error code. A language-not-supported error reaches here only after its retry has
            // been used.
            boolean languageError = error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                    || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED;
            boolean networkError = error == SpeechRecognizer.ERROR_NETWORK
                    || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                    || error == SpeechRecognizer.ERROR_SERVER;
            if (languageError || networkError) emitSignal("offline_unavailable");
            emitSignal("error", error);
        }

        @Override
        public void onResults(Bundle res) {
            listening = false;
            ArrayList<String> list = res.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            float[] conf = res.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
            // A result with no text is reported as a no-match error.
            if (list == null || list.isEmpty()) {
                emitSignal("error", SpeechRecognizer.ERROR_NO_MATCH);
                return;
            }
            // One "text<TAB>confidence" line per alternative; -1 when no score is given.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append('\n');
                sb.append(list.get(i)).append('\t').append(conf != null && i < conf.length ? conf[i] : -1f);
            }
            emitSignal("alternatives", sb.toString());
            // The result signal gets the first alternative and its confidence, or -1 when no score
            // is given.
            emitSignal("result", list.get(0), conf != null && conf.length > 0 ? conf[0] : -1f);
        }

        @Override
        public void onPartialResults(Bundle partial) {
            ArrayList<String> list = partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Only the first hypothesis is forwarded; null or empty updates are dropped.
            if (list != null && !list.isEmpty() && list.get(0) != null) {
                emitSignal("partial", list.get(0));
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };
}
