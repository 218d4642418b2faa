/*
 * Exposes native work to the page as Capacitor plugin methods: each method reads its options from
 * the PluginCall, hands them to TvFind, BleCentral or SpeechTyping, and answers by resolving or
 * rejecting that same call. load creates the Bluetooth and speech helpers, so every method that
 * uses them needs load to have run first. Only find rejects with a Failure code; the Bluetooth and
 * speech helpers answer through callbacks they invoke later.
 */
package app.galvarix.net;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;

/**
 * The page's way to the native helpers: finding TVs, Bluetooth links to a
 * computer and speech typing. Bluetooth and speech report through the
 * "bleFound", "data", "closed" and "speech" events.
 */
@CapacitorPlugin(name = "TvLink")
public class TvLink extends Plugin {

    /** A request that failed, with a code the page can tell apart. */
    public static final class Failure extends IOException {
        /**
         * Passed as the second argument of reject, so the page can branch on it rather than on the
         * message; the find tests expect "bad_address" for a search target containing a space.
         */
        public final String code;

        public Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BleCentral ble;
    private SpeechTyping speech;

    @Override
    public void load() {
        // Both helpers get the plugin's notifyListeners, so whatever they report reaches each
        // listener the page registered through addListener for that event name.
        ble = new BleCentral(getContext(), this::notifyListeners);
        speech = new SpeechTyping(getContext(), this::notifyListeners);
        // Every open link ends when Bluetooth goes off.
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // A missing state extra falls back to -1, which never equals STATE_OFF, so only a
                // real switch-off ends the links and the scan.
                if (i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) ble.stopAll();
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @PluginMethod
    public void find(PluginCall call) {
        try {
            JSArray answers = new JSArray();
            // st is null when the option is missing; seconds defaults to 3.
            for (TvFind.Answer a : TvFind.search(call.getString("st"), call.getDouble("seconds", 3))) {
                answers.put(new JSObject().put("address", a.address).put("text", a.text));
            }
            call.resolve(new JSObject().put("answers", answers));
        } catch (Failure f) {
            call.reject(f.getMessage(), f.code);
        }
    }

    @PluginMethod
    public void bleState(PluginCall call) {
        call.resolve(new JSObject().put("state", ble.state()));
    }

    @PluginMethod
    public void bleScan(PluginCall call) {
        ble.scan(call.getBoolean("on", true));
        call.resolve();
    }

    @PluginMethod
    public void bleOpen(PluginCall call) {
        // The callback carries either a sid, which resolves the call, or a null sid with a reason
        // that becomes the rejection message.
        ble.open(call.getString("id"), (sid, reason) -> {
            if (sid != null) call.resolve(new JSObject().put("sid", sid));
            else call.reject(reason);
        });
    }

    @PluginMethod
    public void send(PluginCall call) {
        byte[] data = Base64.decode(call.getString("data"), Base64.DEFAULT);
        // A missing sid becomes 0, and ok is resolved whether true or false, so a refused send
        // answers with ok false rather than a rejection.
        ble.send(call.getInt("sid", 0), data, ok -> call.resolve(new JSObject().put("ok", ok)));
    }

    @PluginMethod
    public void close(PluginCall call) {
        ble.close(call.getInt("sid", 0));
        call.resolve();
    }

    @PluginMethod
    public void speechAvailable(PluginCall call) {
        call.resolve(new JSObject().put("available", SpeechTyping.available(getContext())));
    }

    @PluginMethod
    public void speechLanguages(PluginCall call) {
        speech.languages(call::resolve);
    }

    @PluginMethod
    public void speechDownload(PluginCall call) {
        call.resolve(new JSObject().put("ok", speech.download(call.getString("lang"))));
    }

    @PluginMethod
    public void speechStart(PluginCall call) {
        // A null error means the recognizer started; any other value, such as "busy" or
        // "unsupported" in the tests, becomes the rejection message.
        speech.start(call.getString("lang"), error -> {
            if (error == null) call.resolve();
            else call.reject(error);
        });
    }

    @PluginMethod
    public void speechStop(PluginCall call) {
        speech.stop();
        call.resolve();
    }
}
