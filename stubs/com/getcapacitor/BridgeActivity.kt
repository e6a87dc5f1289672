// Stand-in for Capacitor's BridgeActivity and Bridge (the Capacitor bridge is a host that cannot be had here).
// Instead of a web view, the web side's part is two calls: aufrufen (a plugin method by name, with JSON data)
// and lauschen (the plugins' events).
package com.getcapacitor

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.getcapacitor.annotation.CapacitorPlugin
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

open class BridgeActivity : Activity() {
    private val pluginKlassen = mutableListOf<Class<out Plugin>>()
    lateinit var bridge: Bridge; private set

    /** Registers a plugin; to be called before super.onCreate. */
    fun registerPlugin(plugin: Class<out Plugin>) { pluginKlassen += plugin }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bridge = Bridge(this, pluginKlassen)
    }

    override fun onDestroy() {
        bridge.plugins.values.forEach { it.handleOnDestroy() }
        super.onDestroy()
    }
}

class Bridge internal constructor(context: Context, klassen: List<Class<out Plugin>>) {
    /** The plugins by the name of their @CapacitorPlugin, else their class name. */
    val plugins: Map<String, Plugin> = klassen.associate { k ->
        val p = k.getDeclaredConstructor().newInstance()
        p.context = context
        p.bridge = this
        (k.getAnnotation(CapacitorPlugin::class.java)?.name?.ifEmpty { null } ?: k.simpleName) to p
    }
    private val lauscher = CopyOnWriteArrayList<(String, String, JSObject) -> Unit>()

    init { plugins.values.forEach { it.load() } }

    internal fun melden(plugin: Plugin, name: String, daten: JSObject) {
        val pluginName = plugins.entries.first { it.value === plugin }.key
        lauscher.forEach { it(pluginName, name, daten) }
    }

    /** The web side listens to every plugin event: plugin name, event name, data. */
    fun lauschen(l: (String, String, JSObject) -> Unit) { lauscher += l }

    /** The web side calls the @PluginMethod [methode] of [plugin]; [antwort] gets the call once it is resolved or rejected. */
    fun aufrufen(plugin: String, methode: String, daten: JSONObject, antwort: (PluginCall) -> Unit): PluginCall {
        val call = PluginCall(methode, JSObject.fromJSONObject(daten), antwort)
        val p = plugins[plugin] ?: return call.also { it.reject("\"$plugin\" plugin is not implemented on android") }
        val m = p.javaClass.methods.firstOrNull {
            it.name == methode && it.isAnnotationPresent(PluginMethod::class.java) && it.parameterTypes.contentEquals(arrayOf(PluginCall::class.java))
        } ?: return call.also { it.reject("\"$plugin.$methode()\" is not implemented on android") }
        // Runs on the calling thread and ends before aufrufen returns, while Capacitor posts
        // plugin calls to its own background thread.
        try { m.invoke(p, call) } catch (e: InvocationTargetException) { call.reject(e.targetException.message ?: "Fehler") }
        return call
    }
}
