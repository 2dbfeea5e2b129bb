/*
 * Android entry activity that hosts the Capacitor web bridge and adds two native plugins.
 */
package com.zentevia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.zentevia.plugins.BluetoothPrintPlugin;
import com.zentevia.plugins.ZimraHttpPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ZimraHttpPlugin.class);
        registerPlugin(BluetoothPrintPlugin.class);

        // Plugins must be registered before this call, because the bridge is built here from the
        // registered plugin list.
        super.onCreate(savedInstanceState);
    }
}
