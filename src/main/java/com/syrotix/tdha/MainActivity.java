/*
 * Starts the app as a Capacitor bridge activity, registering eight custom native plugins, then
 * letting the base class build the bridge and web view. The plugin classes are handed over before
 * startup so the web layer can call into them.
 */
package com.syrotix.tdha;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.syrotix.tdha.plugins.BatemanAlarmPlugin;
import com.syrotix.tdha.plugins.BleHeartRatePlugin;
import com.syrotix.tdha.plugins.CryptoStoragePlugin;
import com.syrotix.tdha.plugins.FloatingOverlayPlugin;
import com.syrotix.tdha.plugins.HapticVagalPlugin;
import com.syrotix.tdha.plugins.HardwareSensorsPlugin;
import com.syrotix.tdha.plugins.NeuroAudioPlugin;
import com.syrotix.tdha.plugins.WhisperPlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must register before super.onCreate() so the bridge picks them up.
    registerPlugin(CryptoStoragePlugin.class);
    registerPlugin(NeuroAudioPlugin.class);
    registerPlugin(HapticVagalPlugin.class);
    registerPlugin(FloatingOverlayPlugin.class);
    registerPlugin(BatemanAlarmPlugin.class);
    registerPlugin(HardwareSensorsPlugin.class);
    registerPlugin(BleHeartRatePlugin.class);
    registerPlugin(WhisperPlugin.class);

    // Runs last because the base class creates the bridge here from the plugins registered above;
    // the saved state is passed through unchanged.
    super.onCreate(savedInstanceState);
  }
}
