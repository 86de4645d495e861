/*
 * Builds a category parse step that keeps only the first record per providerId in the shared map
 * and passes each newly added record to observe.
 */
package tv.lannetia.player.provider.xtream

import java.io.InputStream
import kotlinx.coroutines.Job

internal fun categoriesLoader(values: MutableMap<String, XtreamCategoryRecord>, observe: (XtreamCategoryRecord) -> Unit): suspend (InputStream, Job) -> ParseCounts = { input, job ->
    XtreamCatalogueParser.categories(input, job, 50000) { category ->
        if (values.putIfAbsent(category.providerId, category) == null) observe(category)
    }
}
