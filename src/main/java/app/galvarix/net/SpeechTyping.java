package app.galvarix.net;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Android's on-device speech recognition. Listens phrase by phrase and
 * reports "level", "partial", "final" and "stopped" events through the
 * emit callback, each under the "speech" name. Each phrase has its own
 * id; partials for that id are replaced by its final text.
 */
final class SpeechTyping {

    /** How long to wait for trailing results after asking the recognizer
     * to stop. Past this the final text is whatever was heard so far. */
    static final long FINISH_WAIT_MS = 3_000;

    private final Context ctx;
    private final BiConsumer<String, JSObject> emit;
    private final Handler main = new Handler(Looper.getMainLooper());

    private SpeechRecognizer recognizer;
    private Intent intent;
    private boolean running, stopping;
    private int phraseID, failures;
    private String heard = "";
    private String stopReason = "done";
    private long lastLevel;

    SpeechTyping(Context ctx, BiConsumer<String, JSObject> emit) {
        this.ctx = ctx;
        this.emit = emit;
    }

    /** True on Android 12+ (API 31) with an on-device recognizer on this
     * phone. */
    static boolean available(Context ctx) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx);
    }

    /** The languages the recognizer supports, which are installed, which
     * can be downloaded, and the keyboard languages. checkRecognitionSupport
     * is API 33; below that, only the current locale, reported as
     * installed. */
    void languages(Consumer<JSObject> done) {
        main.post(() -> {
            List<String> keyboards = keyboardLanguages();
            String own = Locale.getDefault().toLanguageTag();
            // Below API 33, or with no on-device recognizer, only the current locale is reported,
            // and only when a recognizer exists. Otherwise the lists are empty, apart from the
            // keyboards.
            if (!available(ctx) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Set<String> one = new LinkedHashSet<>();
                if (available(ctx)) one.add(own);
                done.accept(result(one, one, new TreeSet<>(), keyboards));
                return;
            }
            SpeechRecognizer r = SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx);
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // main::post as the executor delivers the callback on the main thread.
            r.checkRecognitionSupport(i, main::post, new RecognitionSupportCallback() {
                @Override public void onSupportResult(RecognitionSupport s) {
                    Set<String> installed = tags(s.getInstalledOnDeviceLanguages());
                    Set<String> download = tags(s.getSupportedOnDeviceLanguages());
                    download.addAll(tags(s.getPendingOnDeviceLanguages()));
                    // A language already installed is never also listed as downloadable.
                    download.removeAll(installed);
                    Set<String> all = new TreeSet<>(installed);
                    all.addAll(download);
                    // Online-only languages appear in locales but in neither onDevice nor
                    // downloadable.
                    all.addAll(tags(s.getOnlineLanguages()));
                    // This recognizer exists only for the query and is destroyed before the result
                    // is reported.
                    r.destroy();
                    done.accept(result(all, installed, download, keyboards));
                }
                @Override public void onError(int error) {
                    r.destroy();
                    Set<String> one = new LinkedHashSet<>();
                    one.add(own);
                    done.accept(result(one, one, new TreeSet<>(), keyboards));
                }
            });
        });
    }

    /** Start downloading a language's on-device model. Returns false when
     * this phone cannot download models at all. */
    boolean download(String lang) {
        // True means only that the request was posted, not that any download began.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        if (!available(ctx)) return false;
        main.post(() -> {
            SpeechRecognizer r = SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx);
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            r.triggerModelDownload(i);
            // Release the recognizer once the request has had time to go out.
            main.postDelayed(r::destroy, 2000);
        });
        return true;
    }

    /** Begin listening. The callback gets an error code ("busy",
     * "unsupported") or null once results may flow. */
    void start(String lang, Consumer<String> done) {
        main.post(() -> {
            // Checked on the main thread, as is all state, so two starts cannot both pass.
            if (running) { done.accept("busy"); return; }
            if (!available(ctx)) { done.accept("unsupported"); return; }
            intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Partial results, offline, and a phrase ends after a second
            // of silence.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1000L);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1000L);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Ask for formatted output (punctuation and casing).
                intent.putExtra(RecognizerIntent.EXTRA_ENABLE_FORMATTING,
                        RecognizerIntent.FORMATTING_OPTIMIZE_QUALITY);
                intent.putExtra(RecognizerIntent.EXTRA_MASK_OFFENSIVE_WORDS, false);
            }
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx);
            recognizer.setRecognitionListener(listener);
            // All per-session state is reset here, because one instance is reused across sessions.
            running = true;
            stopping = false;
            failures = 0;
            phraseID = 0;
            stopReason = "done";
            listenAgain();
            done.accept(null);
        });
    }

    /** Ask for the trailing results, then stop. The confirmation arrives
     * as a "stopped" event, after the results or after FINISH_WAIT_MS. */
    void stop() {
        main.post(() -> finishUp("done"));
    }

    // --- internals (main thread) ---
    private final RecognitionListener listener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle p) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onEvent(int eventType, Bundle params) {}

        @Override
        public void onRmsChanged(float rmsdB) {
            if (!running) return;
            long now = System.currentTimeMillis();
            // Sends at most one level event every 80 ms, about 12 a second, however often the
            // recognizer reports.
            if (now - lastLevel < 80) return;
            lastLevel = now;
            // Map roughly -2..10 dB onto 0..1.
            double v = Math.max(0.0, Math.min(1.0, (rmsdB + 2) / 12.0));
            JSObject e = new JSObject();
            e.put("type", "level");
            e.put("v", v);
            emit.accept("speech", e);
        }

        @Override
        public void onPartialResults(Bundle b) {
            if (!running) return;
            String text = first(b);
            // Empty and repeated partials send nothing, so heard always holds the last non-empty
            // text of the phrase.
            if (text == null || text.isEmpty() || text.equals(heard)) return;
            heard = text;
            failures = 0; // a result resets the failure count
            JSObject e = new JSObject();
            e.put("type", "partial");
            e.put("id", phraseID);
            e.put("text", text);
            emit.accept("speech", e);
        }

        @Override
        public void onResults(Bundle b) {
            String text = first(b);
            // Not checked against running here, because finished() ignores it once the session is
            // over. An empty result falls back to the last partial.
            finished(text != null && !text.isEmpty() ? text : heard);
        }

        @Override
        public void onError(int error) {
            if (!running) return;
            switch (error) {
                // When not stopping, this leaves the switch and ends the whole session below,
                // keeping the current stop reason.
                case SpeechRecognizer.ERROR_CLIENT -> {
                    // While stopping, this ends the last phrase.
                    if (stopping) { finished(heard); return; }
                }
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                        SpeechRecognizer.ERROR_NO_MATCH -> {
                    // Nothing more heard: close this phrase and listen again.
                    finished(heard);
                    return;
                }
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                    // Try listening again shortly.
                    main.postDelayed(() -> {
                        // The retry is dropped if the session stopped during the 250 ms wait.
                        if (running && !stopping) recognizer.startListening(intent);
                    }, 250);
                    return;
                }
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    stopReason = "denied_mic";
                case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                    stopReason = "language";
                default -> {
                    // Other errors: keep going a couple of times, then give up.
                    if (!stopping && ++failures < 3) {
                        finished(heard);
                        return;
                    }
                    stopReason = "failed";
                }
            }
            // Ending: deliver what was heard, or an empty final.
            stopping = true;
            finished(heard);
        }
    };

    /** Keep listening until stopped. */
    private void listenAgain() {
        // A stop may arrive between posting this and running it.
        if (!running || stopping) return;
        // Numbering starts at 1 for each session, because start() resets it to 0.
        phraseID++;
        heard = "";
        recognizer.startListening(intent);
    }

    private void finishUp(String reason) {
        // A second stop, or a stop while not running, does nothing.
        if (!running || stopping) return;
        stopping = true;
        stopReason = reason;
        // Asks for the trailing results; onResults then sends the final and "stopped".
        recognizer.stopListening();
        int id = phraseID;
        main.postDelayed(() -> {
            // Fires only if no result has ended the session first and the phrase id has not moved
            // on since the stop was asked for.
            if (running && stopping && id == phraseID) finished(heard);
        }, FINISH_WAIT_MS);
    }

    private void finished(String text) {
        if (!running) return; // the timed finish may fire after a result did
        JSObject r = new JSObject();
        r.put("type", "final");
        r.put("id", phraseID);
        r.put("text", text == null ? "" : text.trim());
        emit.accept("speech", r);
        heard = "";
        // Clean-up runs before "stopped" is sent, so a start made in response already sees running
        // as false.
        if (stopping) {
            cleanUp();
            JSObject s = new JSObject();
            s.put("type", "stopped");
            s.put("reason", stopReason);
            emit.accept("speech", s);
        } else {
            // Posted, so the next phrase opens after this listener callback has returned.
            main.post(this::listenAgain);
        }
    }

    private void cleanUp() {
        running = false;
        stopping = false;
        if (recognizer != null) {
            // cancel() may throw; it is ignored so that destroy() still runs.
            try { recognizer.cancel(); } catch (Exception e) { /* ignore */ }
            recognizer.destroy();
            recognizer = null;
        }
    }

    private static String first(Bundle b) {
        if (b == null) return null;
        ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (r == null || r.isEmpty()) ? null : r.get(0);
    }

    private static Set<String> tags(List<String> list) {
        Set<String> s = new TreeSet<>();
        if (list == null) return s;
        for (String t : list) {
            if (t != null && !t.isEmpty()) {
                // Underscore forms are made into tags, e.g. "en_US" becomes "en-US". The TreeSet
                // sorts and drops duplicates.
                s.add(Locale.forLanguageTag(t.replace('_', '-')).toLanguageTag());
            }
        }
        return s;
    }

    /** Language tags of the default keyboard's enabled subtypes, or the
     * system locale when there are none. */
    private List<String> keyboardLanguages() {
        List<String> out = new ArrayList<>();
        try {
            InputMethodManager imm = (InputMethodManager)
                    ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            String def = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
            for (InputMethodInfo imi : imm.getEnabledInputMethodList()) {
                // Only the default keyboard's subtypes count; other enabled keyboards are skipped.
                if (!imi.getId().equals(def)) continue;
                for (InputMethodSubtype st
                        : imm.getEnabledInputMethodSubtypeList(imi, true)) {
                    String tag = st.getLanguageTag();
                    // Falls back to the locale string when a subtype has no language tag.
                    if (tag == null || tag.isEmpty()) tag = st.getLocale();
                    if (tag != null && !tag.isEmpty()
                            && !out.contains(tag.replace('_', '-'))) {
                        out.add(tag.replace('_', '-'));
                    }
                }
            }
        } catch (Exception e) { /* offer the system locale alone */ }
        // Also reached when the lookup threw, or when the default keyboard has no usable subtypes.
        if (out.isEmpty()) out.add(Locale.getDefault().toLanguageTag());
        return out;
    }

    private static JSObject result(Set<String> locales, Set<String> onDevice,
                                   Set<String> downloadable, List<String> keyboards) {
        JSObject r = new JSObject();
        r.put("locales", new JSONArray(locales));
        r.put("onDevice", new JSONArray(onDevice));
        r.put("downloadable", new JSONArray(downloadable));
        r.put("keyboards", new JSONArray(keyboards));
        return r;
    }
}
