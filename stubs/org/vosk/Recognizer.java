/*
 * Stand-in for the Vosk recognizer, whose native decoder and English model cannot be had here. It
 * decodes by energy alone: 16 kHz audio is cut into 20 ms frames, a frame well above the quiet
 * floor (the quietest frame so far) is voiced, and each run of voiced frames is a word. An
 * utterance ends after the trailing silence set by setEndpointerDelays, after the start limit with
 * nothing heard, or at the maximum length. The answer is the first grammar phrase, in grammar
 * order, with as many words as were heard, each word timed by its run and given a confidence from
 * how far it stands above the quiet floor, in Vosk's JSON form.
 */
package org.vosk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
    /** Mean square below which a frame is never voiced (an RMS of about 32). */
    private static final double QUIET = 1000;
    /** A voiced frame stands this many times above the floor (15 dB). */
    private static final double VOICED = 31.6;
    /** Pauses shorter than this many frames stay inside a word; shorter runs are clicks. */
    private static final int BRIDGE = 4, SHORTEST = 3;

    private final int frame;
    private final List<String[]> phrases = new ArrayList<>();
    private boolean words;
    private double startMax = 5, endSilence = 0.5, maxLength = 20;
    private final short[] pending;
    private int pendingCount;
    private long frames;
    private double floor = Double.MAX_VALUE;
    /** Runs of the current utterance as {first frame, last frame, peak mean square}. */
    private final List<double[]> runs = new ArrayList<>();
    private long utteranceStart, lastVoiced = -1;
    private String result = "{\"text\": \"\"}";

    public Recognizer(Model model, float sampleRate, String grammar) throws IOException {
        frame = Math.round(sampleRate / 50);
        pending = new short[frame];
        try {
            JSONArray list = new JSONArray(grammar);
            for (int i = 0; i < list.length(); i++) phrases.add(list.getString(i).trim().split(" +"));
        } catch (JSONException e) {
            throw new IOException("Bad grammar", e);
        }
    }

    public void setWords(boolean words) {
        this.words = words;
    }

    public void setEndpointerDelays(float startMax, float endSilence, float maxLength) {
        this.startMax = startMax;
        this.endSilence = endSilence;
        this.maxLength = maxLength;
    }

    /** Returns true when an utterance ended inside this block; getResult then holds it. */
    public boolean acceptWaveForm(short[] data, int length) {
        boolean ended = false;
        for (int i = 0; i < length; i++) {
            pending[pendingCount++] = data[i];
            if (pendingCount == frame) {
                pendingCount = 0;
                ended |= frame();
            }
        }
        return ended;
    }

    private boolean frame() {
        double sum = 0;
        for (short sample : pending) sum += (double) sample * sample;
        double power = sum / frame;
        floor = Math.min(floor, power);
        long index = frames++;
        if (power > Math.max(floor, QUIET) * VOICED) {
            double[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            if (last != null && index - last[1] <= BRIDGE) {
                last[1] = index;
                last[2] = Math.max(last[2], power);
            } else runs.add(new double[]{index, index, power});
            lastVoiced = index;
        }
        double seconds = (frames - utteranceStart) / 50.0;
        boolean heard = lastVoiced >= utteranceStart;
        if (heard && (frames - 1 - lastVoiced) / 50.0 >= endSilence || !heard && seconds >= startMax
                || seconds >= maxLength) {
            result = decode(true);
            runs.clear();
            utteranceStart = frames;
            return true;
        }
        return false;
    }

    /** The phrase for the words heard so far, as a final result or as a partial one. */
    private String decode(boolean last) {
        List<double[]> heard = new ArrayList<>();
        for (double[] run : runs) if (run[1] - run[0] + 1 >= SHORTEST) heard.add(run);
        String[] phrase = null;
        for (String[] candidate : phrases) {
            if (candidate.length == heard.size()) {
                phrase = candidate;
                break;
            }
        }
        if (phrase == null) {
            phrase = new String[heard.size()];
            java.util.Arrays.fill(phrase, "[unk]");
        }
        String text = heard.isEmpty() ? "" : String.join(" ", phrase);
        try {
            if (!last) return new JSONObject().put("partial", text).toString();
            JSONObject out = new JSONObject();
            if (words && !heard.isEmpty()) {
                JSONArray timed = new JSONArray();
                for (int i = 0; i < heard.size(); i++) {
                    double[] run = heard.get(i);
                    // 40 dB above the floor is full confidence.
                    double db = 10 * Math.log10(run[2] / Math.max(floor, QUIET));
                    timed.put(new JSONObject().put("conf", Math.max(0, Math.min(1, db / 40)))
                        .put("end", (run[1] + 1) / 50.0).put("start", run[0] / 50.0)
                        .put("word", phrase[i]));
                }
                out.put("result", timed);
            }
            return out.put("text", text).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getResult() {
        return result;
    }

    public String getPartialResult() {
        return decode(false);
    }

    /** Ends the current utterance wherever it stands. */
    public String getFinalResult() {
        result = decode(true);
        runs.clear();
        utteranceStart = frames;
        return result;
    }

    @Override public void close() {
    }
}
