// Stands in for androidx.activity.ComponentActivity (Android only, no desktop build): an Activity that
// is a LifecycleOwner and ViewModelStoreOwner for the desktop lifecycle/navigation jars. Its lifecycle
// follows the Activity callbacks, and setContent (androidx.activity.compose) hosts the Compose content in
// an ImageComposeScene that this class holds.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Unlike androidx's ComponentActivity, this is no HasDefaultViewModelProviderFactory or
 * SavedStateRegistryOwner, so ViewModelProvider.create falls back to its built-in factory.
 */
open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore = ViewModelStore()

    /** What the window shows: the scene setContent made. Nothing draws it by itself; render() gives the frame. */
    var composeScene: ImageComposeScene? = null
        internal set

    // As on Android, ON_CREATE/START/RESUME follow the callback and ON_PAUSE/STOP/DESTROY precede it.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        composeScene?.close()
        composeScene = null
        // View models outlive a configuration change, as on Android.
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }
}
