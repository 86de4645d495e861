// Stand-in for androidx.activity.result.contract.ActivityResultContracts (androidx.activity:activity):
// only OpenDocument, the system document picker.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

class ActivityResultContracts private constructor() {
    /** Picks one document of the given MIME types; a cancelled pick gives null. */
    open class OpenDocument : ActivityResultContract<Array<String>, Uri?>() {
        override fun createIntent(context: Context, input: Array<String>): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .putExtra(Intent.EXTRA_MIME_TYPES, input)
                .setType("*/*")

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }
}
