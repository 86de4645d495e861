// Stand-in for androidx.activity.result.ActivityResultCallback (androidx.activity:activity).
package androidx.activity.result

/** Receives the parsed result of a launched contract. */
fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}
