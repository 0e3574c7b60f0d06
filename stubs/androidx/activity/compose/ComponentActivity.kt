// Stands in for androidx.activity.compose.setContent (Android only). The content is composed and drawn
// by Compose desktop in an ImageComposeScene the size of the window, with the activity as LocalContext,
// LocalLifecycleOwner and LocalViewModelStoreOwner. Its coroutines (effects, recomposer) run on the main
// looper.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.Dispatchers

/**
 * Android's setContent also takes an optional parent CompositionContext; this one has none.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val metrics = resources.displayMetrics
    composeScene?.close()
    composeScene = ImageComposeScene(
        metrics.widthPixels,
        metrics.heightPixels,
        Density(metrics.density, resources.configuration.fontScale),
        Dispatchers.Main,
    ) {
        CompositionLocalProvider(
            LocalContext provides this,
            LocalLifecycleOwner provides this,
            LocalViewModelStoreOwner provides this,
            content = content,
        )
    }
}
