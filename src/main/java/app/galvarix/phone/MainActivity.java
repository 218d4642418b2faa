package app.galvarix.phone;

import com.getcapacitor.BridgeActivity;

/**
 * Ponto de entrada do app. Toda a lógica fica na WebView (Capacitor BridgeActivity).
 */
public class MainActivity extends BridgeActivity {}
