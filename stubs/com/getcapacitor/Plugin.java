// Stand-in for Capacitor's Android bridge, which can't be built here: the base of a native plugin,
// with the page's event listeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    Activity activity;

    public Context getContext() {
        return activity;
    }

    /** Called once the plugin has its activity. */
    public void load() {}

    /** Resolves each call kept by addListener for this event with the data. */
    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls == null) return;
        for (PluginCall call : new ArrayList<>(calls)) call.resolve(data);
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName"), k -> new ArrayList<>()).add(call);
    }
}
