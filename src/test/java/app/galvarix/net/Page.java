package app.galvarix.net;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.galvarix.phone.MainActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.robolectric.Robolectric;

/** MainActivity launched as Android launches it, and TvLink called as the page calls it: methods by
 * name through the bridge, events heard through addListener. */
public final class Page {
    static final String[] EVENTS = { "bleFound", "data", "closed", "speech" };

    /** What one call resolved or rejected with; empty until it answers. */
    public static final class Answer {
        public JSObject data;
        public String error, code;

        @Override public String toString() {
            return data != null ? "resolved " + data : error != null ? "rejected " + error + " (" + code + ")" : "no answer";
        }
    }

    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /** Each event heard, as its name and data. */
    public final List<Map.Entry<String, JSObject>> events = new ArrayList<>();

    public Page() {
        for (String name : EVENTS) {
            activity.callPluginMethod("TvLink", "addListener", new PluginCall(
                    new JSObject().put("eventName", name), (data, error, code) -> events.add(Map.entry(name, data))));
        }
    }

    /** Calls TvLink's method with the options, then lets the main looper run. */
    public Answer call(String method, String options) throws JSONException {
        Answer a = new Answer();
        activity.callPluginMethod("TvLink", method, new PluginCall(new JSObject(options), (data, error, code) -> {
            a.data = data;
            a.error = error;
            a.code = code;
        }));
        idle();
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of the events of that name, in order. */
    List<JSObject> heard(String name) {
        List<JSObject> out = new ArrayList<>();
        for (Map.Entry<String, JSObject> e : events) if (e.getKey().equals(name)) out.add(e.getValue());
        return out;
    }
}
