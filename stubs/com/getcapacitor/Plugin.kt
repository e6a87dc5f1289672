// Stand-in for Capacitor's Plugin base class (the Capacitor bridge is a host that cannot be had here).
package com.getcapacitor

import android.content.Context

open class Plugin {
    lateinit var context: Context
    internal var bridge: Bridge? = null

    /** Called once the bridge has created the plugin and set its context. */
    open fun load() {}

    /** Called when the bridge's activity is destroyed. */
    open fun handleOnDestroy() {}

    /** Sends an event to the web view's listeners. */
    protected fun notifyListeners(eventName: String, data: JSObject) { bridge?.melden(this, eventName, data) }
}
