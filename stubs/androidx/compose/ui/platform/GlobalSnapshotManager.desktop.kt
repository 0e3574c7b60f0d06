// Stands in for ui-desktop's GlobalSnapshotManager_desktopKt (same name, so it replaces the jar's class).
// The desktop one sends snapshot notifications on the AWT thread, which deadlocks against Robolectric's
// main thread; here they run on Dispatchers.Main, the main looper (kotlinx-coroutines-android).
@file:JvmName("GlobalSnapshotManager_desktopKt")

package androidx.compose.ui.platform

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

val GlobalSnapshotManagerDispatcher: CoroutineDispatcher = Dispatchers.Main
