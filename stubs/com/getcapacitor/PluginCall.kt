// Stand-in for Capacitor's PluginCall (the Capacitor bridge is a host that cannot be had here): one call of the
// web view, its data, and its answer.
package com.getcapacitor

import org.json.JSONArray

class PluginCall(val methodName: String, private val data: JSObject, private val antwort: (PluginCall) -> Unit) {
    /** The data of resolve, once resolved. */
    @Volatile var ergebnis: JSObject? = null; private set
    /** The message of reject, once rejected. */
    @Volatile var fehler: String? = null; private set

    fun getData(): JSObject = data

    // A value of another type counts as missing, so the default comes back.
    fun getString(name: String, defaultValue: String? = null) = data.opt(name) as? String ?: defaultValue
    fun getInt(name: String, defaultValue: Int? = null) = data.opt(name) as? Int ?: defaultValue
    fun getBoolean(name: String, defaultValue: Boolean? = null) = data.opt(name) as? Boolean ?: defaultValue
    fun getDouble(name: String, defaultValue: Double? = null) = (data.opt(name) as? Number)?.toDouble() ?: defaultValue
    fun getArray(name: String, defaultValue: JSArray? = null) =
        (data.opt(name) as? JSONArray)?.let { JSArray(it.toString()) } ?: defaultValue

    /**
     * Capacitor sends the answer on to the web view; this stub only stores it in ergebnis or
     * fehler and passes the call to antwort.
     */
    fun resolve(data: JSObject = JSObject()) { ergebnis = data; antwort(this) }
    fun reject(msg: String) { fehler = msg; antwort(this) }
}
