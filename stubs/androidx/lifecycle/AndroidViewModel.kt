// Stand-in for androidx.lifecycle.AndroidViewModel (androidx.lifecycle:lifecycle-viewmodel's
// Android part; the desktop artifact has ViewModel only): a ViewModel that knows its Application.
package androidx.lifecycle

import android.app.Application

open class AndroidViewModel(private val application: Application) : ViewModel() {
    /** The application this view model was created with. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> getApplication(): T = application as T
}
