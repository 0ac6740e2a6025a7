/*
 * Drives VeslxSpeech through Robolectric's speech recognizer shadow, with the stub Godot recording
 * each emitted signal as its name followed by its arguments. Each test starts a session or a
 * language probe, idles the main looper so the plugin's posted work runs, then answers through the
 * shadow's trigger methods and checks the recorded signals, the mode and the diag text. Setup
 * registers one recognition service and turns on-device recognition on, so both availability
 * checks hold unless a test turns them off. Order matters: a trigger can only reach a recognizer
 * that an earlier idle let the plugin create.
 */
package com.teltanex.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.Godot;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import com.godot.game.GodotApp;

/** Does Godot's part for VeslxSpeech; Robolectric's recognizer answers as the test tells it. */
@RunWith(RobolectricTestRunner.class)
public class VeslxSpeechTest {
    /**
     * Each entry is the signal name followed by Arrays.toString of its arguments, for example
     * "result[port ten, 0.9]"; tests clear it between phases so each assertion sees only its own
     * phase.
     */
    final List<String> signals = new ArrayList<>();
    VeslxSpeech plugin;

    @Before
    public void device() {
        // A resolve info for the RecognitionService interface makes the package manager report one
        // recognition service.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "com.example.speech.Service";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        // The Godot stub wraps a fully set-up GodotApp activity, so the plugin's getContext and
        // runOnUiThread reach a live activity.
        Godot godot = new Godot(Robolectric.buildActivity(GodotApp.class).setup().get());
        godot.setSignalListener((from, signal, args) -> signals.add(signal + Arrays.toString(args)));
        plugin = new VeslxSpeech(godot);
    }

    static void idle() {
        // Work the plugin posts to the main thread runs only when this is called, so tests idle
        // after each plugin call before triggering callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts listening and answers the language probe with the given installed and supported lists. */
    SpeechRecognizer start(List<String> installed, List<String> supported) {
        // The grammar is one phrase per line; the checks on the biasing extra show it arriving as
        // two strings.
        plugin.start_listening("en-US", "port ten\nstarboard ten");
        idle();
        SpeechRecognizer rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // This answers the language probe: the first idle lets the plugin create the recognizer
        // and ask, the second lets it act on the answer and begin listening.
        shadowOf(rec).triggerSupportResult(new RecognitionSupport.Builder()
            .setInstalledOnDeviceLanguages(installed).setSupportedOnDeviceLanguages(supported).build());
        idle();
        return rec;
    }

    @Test
    public void heardPhrasesGiveResultAndAlternatives() {
        assertTrue(plugin.is_available());
        assertTrue(plugin.is_on_device_available());
        assertEquals("", plugin.get_mode());
        // Asked for en-US with only en-GB installed, the session listens in en-GB, as the language
        // extra check confirms.
        SpeechRecognizer rec = start(List.of("en-GB"), List.of());
        assertTrue(plugin.is_listening());
        assertEquals("on_device", plugin.get_mode());
        Intent intent = shadowOf(rec).getLastRecognizerIntent();
        assertEquals("en-GB", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(List.of("port ten", "starboard ten"),
            intent.getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS));
        var shadow = shadowOf(rec);
        shadow.triggerOnReadyForSpeech(new Bundle());
        shadow.triggerOnRmsChanged(4f);
        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("port")));
        shadow.triggerOnPartialResults(partial);
        // Stopping before the results arrive still lets the end and results callbacks produce
        // signals.
        plugin.stop_listening();
        idle();
        shadow.triggerOnEndOfSpeech();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
            new ArrayList<>(List.of("port ten", "port tin")));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[]{0.9f});
        shadow.triggerOnResults(results);
        // Only one confidence score is given, so the second alternative is reported with -1.0, and
        // the result signal carries the top phrase with its score.
        assertEquals(List.of("ready[]", "level[4.0]", "partial[port]", "ended[]",
            "alternatives[port ten\t0.9\nport tin\t-1.0]", "result[port ten, 0.9]"), signals);
        assertFalse(plugin.is_listening());
        assertTrue(plugin.diag(), plugin.diag().contains("|recogniser=true|on_device=true|installed=[en-GB]|"));

        // An empty results bundle, after the session has ended, is reported as error 7, the same
        // code ERROR_NO_MATCH gives in a later test.
        shadow.triggerOnResults(new Bundle());
        assertEquals("error[7]", signals.get(signals.size() - 1));
        plugin.onMainDestroy();
        assertTrue(shadow.isDestroyed());
    }

    @Test
    public void engineErrorRetriesOnceOnAFreshRecognizerWithoutBias() {
        SpeechRecognizer first = start(List.of("en-US"), List.of());
        // The first ERROR_CLIENT emits nothing; the plugin destroys the recognizer and retries on
        // a new one without biasing strings.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        idle();
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(first, second);
        assertTrue(shadowOf(first).isDestroyed());
        assertNull(shadowOf(second).getLastRecognizerIntent()
            .getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS));
        assertTrue(signals.isEmpty());
        // The retry is not retried again, so this error is reported, preceded by
        // offline_unavailable.
        shadowOf(second).triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
        idle();
        assertEquals(List.of("offline_unavailable[]", "error[12]"), signals);
        assertTrue(plugin.diag().endsWith("|error=12"));

        // The language is confirmed now, so the next start skips the probe and begins at once.
        signals.clear();
        plugin.start_listening("en-US", "");
        idle();
        SpeechRecognizer third = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Without a probe the third recognizer exists right after the single idle; a network error
        // also reports offline_unavailable before its code.
        shadowOf(third).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(List.of("offline_unavailable[]", "error[2]"), signals);
    }

    @Test
    public void cancelledSessionAndOtherErrorsAreNotRetried() {
        SpeechRecognizer rec = start(List.of("en-US"), List.of());
        shadowOf(rec).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(List.of("error[7]"), signals);
        signals.clear();
        plugin.start_listening("en-US", "");
        idle();
        // After cancel, ERROR_CLIENT is passed on as error 5 at once instead of being retried.
        plugin.cancel();
        idle();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        idle();
        assertEquals(List.of("error[5]"), signals);
    }

    @Test
    public void languageProbeGivesNotesAndDownloadsASupportedLanguage() {
        // A probe alone only emits a note listing the installed and pending languages and how many
        // are supported.
        plugin.check_languages("en-US");
        idle();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerSupportResult(
            new RecognitionSupport.Builder().setInstalledOnDeviceLanguages(List.of("fil-PH"))
                .setSupportedOnDeviceLanguages(List.of("en-US", "fil-PH")).build());
        idle();
        assertEquals(List.of("note[langs:installed=[fil-PH]|pending=[]|supported=2]"), signals);
        signals.clear();
        // en-US is supported but not installed, so the plugin notes a download and reports error
        // 13 instead of listening.
        start(List.of(), List.of("en-US"));
        assertEquals(List.of("note[downloading]", "error[13]"), signals);
        signals.clear();
        // Here en-US is neither installed nor supported, which gives offline_unavailable and error
        // 12.
        start(List.of("fil-PH"), List.of("fil-PH"));
        assertEquals(List.of("offline_unavailable[]", "error[12]"), signals);

        signals.clear();
        plugin.prepare("en-GB");
        idle();
        // A failed support check becomes a note carrying the failure code.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerSupportError(3);
        idle();
        assertEquals(List.of("note[langs:support_check_error=3]"), signals);
    }

    @Test
    public void languageProbeDuringASessionLeavesItRunning() {
        SpeechRecognizer rec = start(List.of("en-US"), List.of());
        // A probe during a session leaves the running recognizer alive, and its results still
        // arrive; with no confidence scores both signals use -1.0.
        plugin.check_languages("en-GB");
        idle();
        assertFalse(shadowOf(rec).isDestroyed());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("port ten")));
        shadowOf(rec).triggerOnResults(results);
        assertEquals(List.of("alternatives[port ten\t-1.0]", "result[port ten, -1.0]"), signals);
    }

    @Test
    public void withoutOnDeviceRecognitionStartFailsAtOnce() {
        // Turned off after setup, so the start fails without creating any recognizer, even with an
        // empty language and grammar.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        plugin.start_listening("", "");
        idle();
        assertEquals(List.of("offline_unavailable[]", "error[13]"), signals);
        assertFalse(plugin.is_listening());
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
