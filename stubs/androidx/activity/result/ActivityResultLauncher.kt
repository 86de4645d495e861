// Stand-in for androidx.activity.result.ActivityResultLauncher (androidx.activity:activity).
package androidx.activity.result

/** Starts the contract it was registered with for [input]. */
abstract class ActivityResultLauncher<I> {
    /**
     * Only launch; AndroidX launchers can also unregister.
     */
    abstract fun launch(input: I)
}
