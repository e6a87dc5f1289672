// Stand-in for Capacitor's plugin annotation (the Capacitor bridge is a host that cannot be had here).
package com.getcapacitor.annotation

/** Names the plugin for the web view; the bridge finds the plugin under this name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String = "")
