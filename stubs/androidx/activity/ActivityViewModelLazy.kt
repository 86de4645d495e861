// Stand-in for androidx.activity.viewModels (androidx.activity:activity-ktx): view models live in
// the activity's ViewModelStore and are built with the application, as AndroidViewModelFactory does.
package androidx.activity

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/** Lazily gets or creates the [VM] of this activity. */
inline fun <reified VM : ViewModel> ComponentActivity.viewModels(): Lazy<VM> =
    ViewModelLazy(VM::class, { viewModelStore }, { ApplicationViewModelFactory(application) })

/** Calls the view model's (Application) constructor, or its no-argument one. */
class ApplicationViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        val type = modelClass.java
        // No SavedStateHandle constructor is tried here; AndroidX's default factory also builds
        // those.
        return type.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Application::class.java)) }
            ?.let { type.cast(it.newInstance(application)) }
            ?: type.getConstructor().newInstance()
    }
}
