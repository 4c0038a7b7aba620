// Stand-in for the Flutter engine's ActivityPluginBinding: the host's activity, and the listeners
// that the host hands its activity results to.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    private val listeners = ArrayList<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        listeners.add(listener)
    }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        listeners.remove(listener)
    }

    /** The host's side: hands an activity result to every listener; true when one consumed it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return ArrayList(listeners).fold(false) { consumed, listener ->
            listener.onActivityResult(requestCode, resultCode, data) || consumed
        }
    }
}
