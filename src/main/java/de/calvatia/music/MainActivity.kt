/*
 * Activity holding Capacitor's bridge, with WiedergabePlugin registered before super.onCreate
 * builds the bridge.
 */
package de.calvatia.music

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(WiedergabePlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
