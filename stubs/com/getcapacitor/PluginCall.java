// Stand-in for Capacitor's Android bridge, which can't be built here: one call from the page, with its
// options, answered through the callback given when the call is made.
package com.getcapacitor;

public class PluginCall {
    /** Gets each answer: the data of a resolve, or the message and code of a reject. */
    public interface Callback {
        void answer(JSObject data, String error, String code);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    /** The option's text, or null when it is missing. */
    public String getString(String name) {
        return data.isNull(name) ? null : data.optString(name);
    }

    public int getInt(String name, int fallback) {
        return data.optInt(name, fallback);
    }

    public double getDouble(String name, double fallback) {
        return data.optDouble(name, fallback);
    }

    public boolean getBoolean(String name, boolean fallback) {
        return data.optBoolean(name, fallback);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject answer) {
        callback.answer(answer, null, null);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        callback.answer(null, message, code);
    }
}
