package com.quarara.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor host activity; it only adds the HushShield plugin.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register before super.onCreate so the plugin is live when the web layer boots.
        registerPlugin(HushShieldPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
