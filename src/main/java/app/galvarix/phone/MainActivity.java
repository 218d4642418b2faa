package app.galvarix.phone;

import android.os.Bundle;

import app.galvarix.net.TvLink;

import com.getcapacitor.BridgeActivity;

/**
 * Ponto de entrada do app. Toda a lógica fica na WebView (Capacitor BridgeActivity).
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(TvLink.class);
        super.onCreate(savedInstanceState);
    }
}
