// Stands in for androidx.lifecycle.ViewModelProvider of lifecycle-viewmodel (Android). It replaces the
// same-named class of lifecycle-viewmodel-desktop (target/classes comes first on the class path), keeping
// the desktop members that the navigation and lifecycle jars call and adding the Android ones the app
// uses: Factory.create(Class), and a default factory that builds an AndroidViewModel(Application).
package androidx.lifecycle

import android.app.ActivityThread
import android.app.Application
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import kotlin.reflect.KClass

class ViewModelProvider private constructor(
    private val store: ViewModelStore,
    private val factory: Factory,
    private val extras: CreationExtras,
) {
    interface Factory {
        /**
         * Without an override this builds the class itself, as Android's default factories do: through
         * an (Application) constructor when there is one, else the no-argument one. Factories that
         * override nothing (the nav back-stack entry's) get this too.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : ViewModel> create(modelClass: Class<T>): T {
            val withApp = modelClass.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Application::class.java)) }
            // The Application comes from ActivityThread, not from the extras' APPLICATION_KEY that
            // androidx's AndroidViewModelFactory reads.
            return if (withApp != null) withApp.newInstance(ActivityThread.currentApplication()) as T
            else modelClass.getDeclaredConstructor().newInstance()
        }

        fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T = create(modelClass)

        fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T = create(modelClass.java, extras)
    }

    /**
     * A local or anonymous class gets a key ending in "null" here; androidx's get throws
     * IllegalArgumentException for it.
     */
    fun <T : ViewModel> get(modelClass: KClass<T>): T =
        get("androidx.lifecycle.ViewModelProvider.DefaultKey:" + modelClass.qualifiedName, modelClass)

    /** One instance per key in the store; the factory runs only when the key holds no instance of the class. */
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewModel> get(key: String, modelClass: KClass<T>): T {
        val existing = store.get(key)
        if (modelClass.isInstance(existing)) return existing as T
        val vm = factory.create(modelClass, MutableCreationExtras(extras).apply { set(VIEW_MODEL_KEY, key) })
        store.put(key, vm)
        return vm
    }

    private object ViewModelKey : CreationExtras.Key<String>

    companion object {
        @JvmField
        val VIEW_MODEL_KEY: CreationExtras.Key<String> = ViewModelKey

        @JvmStatic
        fun create(
            owner: ViewModelStoreOwner,
            factory: Factory = (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
                ?: object : Factory {},
            extras: CreationExtras = (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
                ?: CreationExtras.Empty,
        ): ViewModelProvider = ViewModelProvider(owner.viewModelStore, factory, extras)

        @JvmStatic
        fun create(
            store: ViewModelStore,
            factory: Factory = object : Factory {},
            extras: CreationExtras = CreationExtras.Empty,
        ): ViewModelProvider = ViewModelProvider(store, factory, extras)
    }
}
