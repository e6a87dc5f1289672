// Stand-in for Capacitor's JSON types over org.json (the Capacitor bridge is a host that cannot be had here).
package com.getcapacitor

import org.json.JSONArray
import org.json.JSONObject

/** A JSONObject whose put calls chain as JSObject. */
class JSObject : JSONObject {
    /**
     * getString is not overridden here, so a missing key throws as in JSONObject, while
     * Capacitor's JSObject gives null.
     */
    constructor() : super()
    constructor(json: String) : super(json)

    override fun put(name: String, value: Boolean): JSObject { super.put(name, value); return this }
    override fun put(name: String, value: Int): JSObject { super.put(name, value); return this }
    override fun put(name: String, value: Long): JSObject { super.put(name, value); return this }
    override fun put(name: String, value: Double): JSObject { super.put(name, value); return this }
    override fun put(name: String, value: Any?): JSObject { super.put(name, value); return this }

    companion object {
        @JvmStatic fun fromJSONObject(obj: JSONObject) = JSObject(obj.toString())
    }
}

class JSArray : JSONArray {
    constructor() : super()
    constructor(json: String) : super(json)

    companion object {
        /** Each element of [array] in order. */
        @JvmStatic fun from(array: Array<*>) = JSArray().apply { array.forEach { put(it) } }
    }
}
