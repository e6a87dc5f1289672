// Stand-in for Glance's app-widget actions (the widget renderer is a host that cannot be had here).
package androidx.glance.appwidget.action

import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf

interface ActionCallback {
    suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters)
}

class StartActivityAction(val intent: Intent) : Action

class RunCallbackAction(val callbackClass: Class<out ActionCallback>, val parameters: ActionParameters) : Action

/**
 * This stub takes only the intent, unlike Glance, whose actionStartActivity also accepts action
 * parameters.
 */
fun actionStartActivity(intent: Intent): Action = StartActivityAction(intent)

inline fun <reified T : ActionCallback> actionRunCallback(parameters: ActionParameters = actionParametersOf()): Action =
    RunCallbackAction(T::class.java, parameters)
