// Stands in for androidx.lifecycle.AndroidViewModel (Android only; lifecycle-viewmodel-desktop has none):
// a ViewModel that holds the Application. ViewModelProvider's default factory passes it in.
package androidx.lifecycle

import android.app.Application

open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> getApplication(): T = application as T
}
