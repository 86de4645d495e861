// Stand-in for androidx.activity.ComponentActivity (androidx.activity:activity, an AAR no registry
// serves here): an android.app.Activity that owns a ViewModelStore, delivers activity results to
// registered contracts and holds the offscreen Compose host set by setContent.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.OffscreenComposeHost
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

open class ComponentActivity : Activity(), ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()

    /** Set by [androidx.activity.compose.setContent]; rendering, clicks and keys go through it. */
    var composeHost: OffscreenComposeHost? = null
        internal set

    private val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    /** Registers [callback] for the result of [contract]; the launcher starts the contract's intent. */
    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        // Registration is accepted at any time here, unlike AndroidX, which throws once the
        // activity has started.
        val requestCode = 0x1000 + resultCallbacks.size
        resultCallbacks[requestCode] = { resultCode, data -> callback.onActivityResult(contract.parseResult(resultCode, data)) }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                @Suppress("DEPRECATION")
                startActivityForResult(contract.createIntent(this@ComponentActivity, input), requestCode)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode]
        if (callback != null) callback(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        composeHost?.close()
        composeHost = null
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }
}
