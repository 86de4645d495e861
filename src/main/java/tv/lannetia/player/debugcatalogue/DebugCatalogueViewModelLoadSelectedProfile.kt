/*
 * Reads a profile picked through the content resolver. The document's display name is used as the
 * profile's identity, and the opened stream is handed to the profile loader; the cursor and the
 * stream are both closed afterwards.
 */
package tv.lannetia.player.debugcatalogue

import android.net.Uri
import android.provider.OpenableColumns
import tv.lannetia.player.provider.xtream.LoadedXtreamDevelopmentProfile
import tv.lannetia.player.provider.xtream.XtreamDevelopmentProfileLoader
import tv.lannetia.player.provider.xtream.XtreamProfileException
import tv.lannetia.player.provider.xtream.XtreamProfileFailureReason

internal fun DebugCatalogueViewModel.loadSelectedProfile(uri: Uri): LoadedXtreamDevelopmentProfile {
    val resolver = app.contentResolver
    val displayName = resolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null,
    )?.use { cursor ->
        if (cursor.moveToFirst()) {
            cursor.getString(0)
        } else {
            null
        }
    }
    // A null name or an empty cursor counts as invalid configuration, while a null stream is
    // reported as a missing profile.
    val identity = displayName
        ?: throw XtreamProfileException(XtreamProfileFailureReason.INVALID_CONFIGURATION)
    return resolver.openInputStream(uri)?.use { stream ->
        XtreamDevelopmentProfileLoader().loadSelectedProfile(identity, stream)
    } ?: throw XtreamProfileException(XtreamProfileFailureReason.MISSING_PROFILE)
}
