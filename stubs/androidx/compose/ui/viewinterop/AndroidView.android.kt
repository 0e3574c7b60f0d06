// Stands in for androidx.compose.ui.viewinterop.AndroidView (Android only). The View is added to the
// activity's window (addContentView) over the place its layout node takes, so it is laid out and gets
// MotionEvents and KeyEvents from the activity; it is not drawn into the scene's image.
package androidx.compose.ui.viewinterop

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext

/**
 * Compose's AndroidView also offers onReset and onRelease; this one has neither.
 */
@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    DisposableEffect(view) {
        (context as Activity).addContentView(view, FrameLayout.LayoutParams(0, 0))
        onDispose { (view.parent as? ViewGroup)?.removeView(view) }
    }
    // As on Android, update runs again whenever a state it reads changes.
    val currentUpdate by rememberUpdatedState(update)
    LaunchedEffect(view) { snapshotFlow { currentUpdate(view) }.collect {} }
    Box(modifier.onGloballyPositioned { coordinates ->
        val bounds = coordinates.boundsInRoot()
        view.layoutParams = FrameLayout.LayoutParams(bounds.width.toInt(), bounds.height.toInt()).apply {
            leftMargin = bounds.left.toInt()
            topMargin = bounds.top.toInt()
        }
    })
}
