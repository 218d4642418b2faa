// Stand-in for Capacitor's Android bridge, which can't be built here: the activity that loads the
// registered plugins and hands them the page's calls by name. It shows no WebView.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> registered = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        registered.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : registered) {
            Plugin p;
            try {
                p = c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("can't create " + c.getName(), e);
            }
            p.activity = this;
            plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
            p.load();
        }
    }

    /** Hands the call to the plugin's @PluginMethod of that name, as the page's
     * Capacitor.Plugins.NAME.method(options) does. A method that throws rejects the call. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin p = plugins.get(pluginName);
        if (p != null) {
            for (Method m : p.getClass().getMethods()) {
                if (!m.getName().equals(methodName) || !m.isAnnotationPresent(PluginMethod.class)) continue;
                try {
                    m.invoke(p, call);
                } catch (InvocationTargetException e) {
                    call.reject(String.valueOf(e.getCause().getMessage()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
        call.reject(pluginName + "." + methodName + " is not implemented on android", "UNIMPLEMENTED");
    }
}
