/*
 * Checks the speech methods of TvLink end to end through Page: start, stop, errors, the language
 * listing and model downloads, with each recognizer callback raised by hand on the latest
 * ShadowSpeechRecognizer. The speech events are compared as one string, so their order, the phrase
 * ids and every field of each event are all pinned by these tests.
 */
package app.galvarix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The speech typing jobs through TvLink; ShadowSpeechRecognizer stands in for the on-device recognizer. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTypingTest {
    Page page;

    @Before
    public void phone() {
        // Set before Page is built so each test starts with an on-device recognizer; the
        // availability test turns it off later.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        page = new Page();
    }

    static ShadowSpeechRecognizer recognizer() {
        // Tests act on the most recently created recognizer.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    static Bundle heard(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    /** The speech events heard so far, as text. */
    String speech() {
        return page.heard("speech").toString();
    }

    @Test
    public void speechAvailableOnlyWithAnOnDeviceRecognizer() throws Exception {
        assertTrue(page.call("speechAvailable", "{}").data.getBoolean("available"));
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        assertFalse(page.call("speechAvailable", "{}").data.getBoolean("available"));
        // Without an on-device recognizer speechStart rejects with "unsupported".
        assertEquals("unsupported", page.call("speechStart", "{\"lang\":\"en-US\"}").error);
    }

    @Test
    public void dictationPhraseByPhraseUntilStopped() throws Exception {
        assertEquals("{}", page.call("speechStart", "{\"lang\":\"en-US\"}").data.toString());
        assertEquals("en-US", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // A second start during a session rejects with "busy", and the first session keeps
        // running, as the later events show.
        assertEquals("busy", page.call("speechStart", "{\"lang\":\"en-US\"}").error);

        // An RMS value of 4 is reported as level 0.5, per the expected events below.
        recognizer().triggerOnRmsChanged(4);
        recognizer().triggerOnPartialResults(heard("hel"));
        // The repeated identical partial produces no second event.
        recognizer().triggerOnPartialResults(heard("hel"));
        // The final text is trimmed, and the phrase id then moves from 1 to 2 for the next
        // partial.
        recognizer().triggerOnResults(heard("hello there "));
        Page.idle();
        recognizer().triggerOnPartialResults(heard("bye"));
        page.call("speechStop", "{}");
        // Results that arrive after speechStop still become the final of phrase 2, followed by
        // stopped with reason done.
        recognizer().triggerOnResults(heard("bye now"));
        Page.idle();

        assertEquals("[{\"type\":\"level\",\"v\":0.5}, {\"type\":\"partial\",\"id\":1,\"text\":\"hel\"}, "
                + "{\"type\":\"final\",\"id\":1,\"text\":\"hello there\"}, {\"type\":\"partial\",\"id\":2,\"text\":\"bye\"}, "
                + "{\"type\":\"final\",\"id\":2,\"text\":\"bye now\"}, {\"type\":\"stopped\",\"reason\":\"done\"}]", speech());
        // Ending the session releases the recognizer.
        assertTrue(recognizer().isDestroyed());
    }

    @Test
    public void errorsCloseThePhraseOrEndTheSession() throws Exception {
        page.call("speechStart", "{\"lang\":\"en-US\"}");
        recognizer().triggerOnPartialResults(heard("one"));
        // No match closes phrase 1 with its last partial as the final text, yet the session goes
        // on into phrase 2.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        Page.idle();
        recognizer().triggerOnPartialResults(heard("two"));
        // A permission error ends the session: the open phrase is closed from its partial, then
        // stopped reports denied_mic.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals("[{\"type\":\"partial\",\"id\":1,\"text\":\"one\"}, {\"type\":\"final\",\"id\":1,\"text\":\"one\"}, "
                + "{\"type\":\"partial\",\"id\":2,\"text\":\"two\"}, {\"type\":\"final\",\"id\":2,\"text\":\"two\"}, "
                + "{\"type\":\"stopped\",\"reason\":\"denied_mic\"}]", speech());

        page.events.clear();
        page.call("speechStart", "{\"lang\":\"en-US\"}");
        recognizer().triggerOnPartialResults(heard("half"));
        page.call("speechStop", "{}");
        // After a stop with no result only the partial has been sent; the final and stopped wait
        // for FINISH_WAIT_MS of looper time.
        assertEquals(1, page.events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SpeechTyping.FINISH_WAIT_MS));
        assertEquals("[{\"type\":\"partial\",\"id\":1,\"text\":\"half\"}, {\"type\":\"final\",\"id\":1,\"text\":\"half\"}, "
                + "{\"type\":\"stopped\",\"reason\":\"done\"}]", speech());

        // An error after the stop still delivers what was heard.
        page.events.clear();
        page.call("speechStart", "{\"lang\":\"en-US\"}");
        recognizer().triggerOnPartialResults(heard("kept"));
        page.call("speechStop", "{}");
        // An error after the stop still closes the phrase and reports its own reason instead of
        // done.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals("[{\"type\":\"partial\",\"id\":1,\"text\":\"kept\"}, {\"type\":\"final\",\"id\":1,\"text\":\"kept\"}, "
                + "{\"type\":\"stopped\",\"reason\":\"denied_mic\"}]", speech());
    }

    @Test
    public void speechLanguagesFromTheSupportResult() throws Exception {
        Page.Answer a = page.call("speechLanguages", "{}");
        recognizer().triggerSupportResult(new RecognitionSupport.Builder()
                .setInstalledOnDeviceLanguages(List.of("pt_BR", "en-US"))
                .setSupportedOnDeviceLanguages(List.of("fr-FR", "en-US"))
                .setPendingOnDeviceLanguages(List.of("de-DE"))
                .setOnlineLanguages(List.of("ja-JP"))
                .build());
        Page.idle();

        // locales is the sorted union of all four lists with underscores turned to hyphens, so
        // pt_BR becomes pt-BR.
        assertEquals("[\"de-DE\",\"en-US\",\"fr-FR\",\"ja-JP\",\"pt-BR\"]", a.data.getJSONArray("locales").toString());
        assertEquals("[\"en-US\",\"pt-BR\"]", a.data.getJSONArray("onDevice").toString());
        // downloadable holds supported and pending languages not already installed: en-US is
        // installed and drops out, de-DE is pending and stays.
        assertEquals("[\"de-DE\",\"fr-FR\"]", a.data.getJSONArray("downloadable").toString());
        // keyboards only has to hold a non-empty first entry.
        assertFalse(a.data.getJSONArray("keyboards").getString(0).isEmpty());
    }

    @Test
    public void speechDownloadAsksForTheLanguagesModel() throws Exception {
        assertTrue(page.call("speechDownload", "{\"lang\":\"fr-FR\"}").data.getBoolean("ok"));
        // The model download is requested for exactly the language passed in.
        assertEquals("fr-FR", recognizer().getLatestModelDownloadIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }
}
