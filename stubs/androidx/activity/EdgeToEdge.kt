// Stands in for androidx.activity.enableEdgeToEdge (Android only). The scene already covers the whole
// window and no system bars are drawn over it here, so there is nothing to change.
package androidx.activity

fun ComponentActivity.enableEdgeToEdge() {}
