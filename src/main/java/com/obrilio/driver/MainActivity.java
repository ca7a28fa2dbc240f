/*
 * Hosts the Capacitor web app with four custom plugins and gives the web page first say over the
 * system back action; unhandled backs send the app to the background.
 */
package com.obrilio.driver;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge.
        registerPlugin(PosPrinterPlugin.class);
        registerPlugin(DriverSecureStorePlugin.class);
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(FileExchangePlugin.class);
        super.onCreate(savedInstanceState);
        // Fix the WebView text zoom at 100%, independent of the system font scale.
        this.bridge.getWebView().getSettings().setTextZoom(100);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Dispatches a cancelable "driverback" window event and returns whether any
                // listener called preventDefault.
                bridge.getWebView().evaluateJavascript(
                        "(function(){var e=new Event('driverback',{cancelable:true});window.dispatchEvent(e);return e.defaultPrevented;})()",
                        value -> {
                            // The result arrives as a JSON string, so only "true" counts as
                            // handled.
                            if (!"true".equals(value)) {
                                moveTaskToBack(true);
                            }
                        }
                );
            }
        });
    }
}
