// Stand-in for Capacitor's method annotation (the Capacitor bridge is a host that cannot be had here).
package com.getcapacitor

/** Marks a plugin method that the web view may call by its name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
