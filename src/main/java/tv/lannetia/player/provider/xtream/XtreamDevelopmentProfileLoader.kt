/*
 * Loads a development Xtream profile from a UTF-8 properties file and turns it into access
 * material with request limits. The file comes either from a fixed local directory under a
 * repository root or from a caller's stream with its file name. Both entry points read the
 * properties and pass them to one private load, which checks the enabled flag, the required keys,
 * the URL scheme, the numeric ranges and the display name. The file route also requires that the
 * file exists inside the local directory and that the repository's .gitignore lists that
 * directory.
 */
package tv.lannetia.player.provider.xtream

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.Properties

import tv.lannetia.player.provider.http.HttpRequestLimits
import tv.lannetia.player.security.SecretValue

class XtreamDevelopmentProfileLoader {
    @Throws(IOException::class, XtreamProfileException::class)
    fun load(repositoryRoot: File): LoadedXtreamDevelopmentProfile {
        // Canonical paths resolve symlinks and ".." segments, so the prefix check below compares
        // real locations.
        val canonicalRoot = repositoryRoot.canonicalFile
        val localDirectory = File(canonicalRoot, LOCAL_DIRECTORY).canonicalFile
        val profile = File(localDirectory, PROFILE_FILE).canonicalFile
        // The resolved profile must stay inside the local directory.
        require(profile.path.startsWith(localDirectory.path + File.separator))
        if (!profile.isFile) throw XtreamProfileException(XtreamProfileFailureReason.MISSING_PROFILE)
        // This runs after the existence check, so a missing file is reported as MISSING_PROFILE
        // even when .gitignore also lacks the rule.
        if (!isIgnoredByRepositoryRule(canonicalRoot)) throw XtreamProfileException(XtreamProfileFailureReason.PROFILE_NOT_IGNORED)
        val values = Properties()
        // Closing the reader also closes the file stream.
        profile.inputStream().use { input -> InputStreamReader(input, StandardCharsets.UTF_8).use(values::load) }
        return load(values)
    }

    @Throws(IOException::class, XtreamProfileException::class)
    fun loadSelectedProfile(fileName: String, input: InputStream): LoadedXtreamDevelopmentProfile {
        // A name mismatch throws before the stream is read, and the stream is left open.
        if (fileName != PROFILE_FILE) {
            throw XtreamProfileException(XtreamProfileFailureReason.INVALID_CONFIGURATION)
        }
        val values = Properties()
        InputStreamReader(input, StandardCharsets.UTF_8)
            .use(values::load)
        return load(values)
    }

    @Throws(XtreamProfileException::class)
    private fun load(values: Properties): LoadedXtreamDevelopmentProfile {
        // An absent or unrecognised flag such as "yes" throws INVALID_CONFIGURATION instead of
        // DISABLED.
        if (!values.strictBoolean(KEY_ENABLED)) throw XtreamProfileException(XtreamProfileFailureReason.DISABLED)
        // The test is true for null (null != false) and for blank values; the linked set keeps
        // REQUIRED_KEYS order, so every missing key is reported at once.
        val missing = REQUIRED_KEYS.filterTo(linkedSetOf()) { values.getProperty(it)?.isBlank() != false }
        if (missing.isNotEmpty()) throw XtreamProfileException(XtreamProfileFailureReason.MISSING_REQUIRED_FIELDS, missing)
        val baseUrl = values.required(KEY_BASE_URL)
        val username = values.required(KEY_USERNAME)
        val passcode = values.required(KEY_PASSCODE)
        // Both flags must be present as true or false; an absent key fails.
        val allowHttp = values.strictBoolean(KEY_ALLOW_HTTP)
        val preferHttps = values.strictBoolean(KEY_PREFER_HTTPS)
        // An unparseable URL becomes INVALID_CONFIGURATION; a URL with no scheme has a null
        // scheme, so the http test below is false for it.
        val uri = runCatching { URI(baseUrl) }.getOrNull()
            ?: throw XtreamProfileException(XtreamProfileFailureReason.INVALID_CONFIGURATION)
        if (uri.scheme.equals("http", true) && !allowHttp) {
            throw XtreamProfileException(XtreamProfileFailureReason.INVALID_CONFIGURATION)
        }
        val baseSecret = SecretValue.fromUtf8(baseUrl)
        val usernameSecret = SecretValue.fromUtf8(username)
        val passcodeSecret = SecretValue.fromUtf8(passcode)
        // The secrets already exist when this block starts, so the catch can close them if any
        // later step fails.
        try {
            val connectTimeout = values.integer(KEY_CONNECT_TIMEOUT, 15, 1..60)
            val readTimeout = values.integer(KEY_READ_TIMEOUT, 30, 1..60)
            val displayName = values.safeDisplayName(values.getProperty(KEY_PROFILE_NAME))
            // Total deadline example: connect 15 and read 30 give 45 * 3000 = 135000 ms, while 60
            // and 60 give 360000, which is clamped to 300000; the smallest inputs, 1 and 1, give
            // 6000.
            return LoadedXtreamDevelopmentProfile(
                displayName = displayName,
                accessMaterial = XtreamAccessMaterial.create(
                    baseUrl = baseSecret,
                    username = usernameSecret,
                    password = passcodeSecret,
                    output = values.getProperty(KEY_OUTPUT).orEmpty().trim().ifEmpty { "ts" },
                    playerApiPath = values.getProperty(KEY_PLAYER_API_PATH).orEmpty().trim().ifEmpty { "player_api.php" },
                    xmltvPath = values.getProperty(KEY_XMLTV_PATH).orEmpty().trim().ifEmpty { "xmltv.php" },
                    allowHttp = allowHttp,
                    preferHttpsWhenExplicitlyAvailable = preferHttps,
                    limits = XtreamDevelopmentLimits(
                        maximumLiveItems = values.integer(KEY_MAX_LIVE, 0, 0..100_000),
                        maximumVodItems = values.integer(KEY_MAX_VOD, 0, 0..100_000),
                        maximumSeriesItems = values.integer(KEY_MAX_SERIES, 0, 0..100_000),
                    ),
                    requestLimits = HttpRequestLimits(
                        connectTimeoutMillis = connectTimeout * 1_000,
                        readTimeoutMillis = readTimeout * 1_000,
                        totalDeadlineMillis = ((connectTimeout + readTimeout) * 3_000L).coerceIn(5_000L, 300_000L),
                        maximumResponseBytes = 64L * 1024L * 1024L,
                        maximumRedirects = 3,
                        maximumAttempts = 3,
                        initialBackoffMillis = 250L,
                    ),
                ),
            )
        } catch (failure: Exception) {
            baseSecret.close()
            usernameSecret.close()
            passcodeSecret.close()
            // Any other exception, including one from XtreamAccessMaterial.create, is mapped to
            // INVALID_CONFIGURATION and its message is dropped.
            if (failure is XtreamProfileException) throw failure
            throw XtreamProfileException(XtreamProfileFailureReason.INVALID_CONFIGURATION)
        } finally {
            // This runs on both success and failure, but throws raised before the try leave the
            // properties uncleared.
            values.clear()
        }
    }

    @Throws(FileNotFoundException::class)
    private fun isIgnoredByRepositoryRule(repositoryRoot: File): Boolean {
        val gitignore = File(repositoryRoot, ".gitignore")
        // A missing .gitignore yields false, which leads to PROFILE_NOT_IGNORED, and only an exact
        // trimmed line ".tvue-local/" matches.
        return gitignore.isFile && gitignore.readLines(StandardCharsets.UTF_8)
            .asSequence()
            .map(String::trim)
            .any { line -> line == IGNORE_RULE }
    }

    /**
     * Matching is case-insensitive after trimming, so " TRUE " parses as true.
     */
    private fun Properties.strictBoolean(key: String): Boolean = when (getProperty(key)?.trim()?.lowercase(Locale.ROOT)) {
        "true" -> true
        "false" -> false
        else -> throw XtreamProfileException(XtreamProfileFailureReason.INVALID_CONFIGURATION)
    }

    private fun Properties.integer(key: String, defaultValue: Int, range: IntRange): Int {
        // A blank value counts as absent and yields the default; a non-number or an out-of-range
        // number, such as 0 for a timeout, throws.
        val value = getProperty(key)?.trim().orEmpty().ifEmpty { null }
        return value?.toIntOrNull()?.takeIf { it in range }
            ?: if (value == null) defaultValue else throw XtreamProfileException(XtreamProfileFailureReason.INVALID_CONFIGURATION)
    }

    /**
     * Values are trimmed here, so the secrets hold the trimmed text.
     */
    private fun Properties.required(key: String): String = getProperty(key)?.trim()?.takeIf(String::isNotEmpty)
        ?: throw XtreamProfileException(XtreamProfileFailureReason.MISSING_REQUIRED_FIELDS, setOf(key))

    private fun Properties.safeDisplayName(raw: String?): String {
        // A blank name becomes the default; names over 120 characters, with control characters, or
        // containing a URL scheme or credential words in any case (e.g. "My Password List") are
        // rejected.
        val value = raw?.trim().orEmpty().ifEmpty { "Xtream development source" }
        if (
            value.length !in 1..120 ||
            value.any(Char::isISOControl) ||
            Regex("(?i)(?:https?://|password|token|authorization|cookie)").containsMatchIn(value)
        ) {
            throw XtreamProfileException(XtreamProfileFailureReason.INVALID_CONFIGURATION)
        }
        return value
    }

    private companion object {
        const val LOCAL_DIRECTORY = ".tvue-local"
        const val PROFILE_FILE = "xtream-test-account.properties"
        const val IGNORE_RULE = "$LOCAL_DIRECTORY/"
        const val KEY_ENABLED = "TVUE_XTREAM_ENABLED"
        const val KEY_BASE_URL = "TVUE_XTREAM_BASE_URL"
        const val KEY_USERNAME = "TVUE_XTREAM_USERNAME"
        const val KEY_PASSCODE = "TVUE_XTREAM_PASSWORD"
        const val KEY_OUTPUT = "TVUE_XTREAM_OUTPUT"
        const val KEY_PLAYER_API_PATH = "TVUE_XTREAM_PLAYER_API_PATH"
        const val KEY_XMLTV_PATH = "TVUE_XTREAM_XMLTV_PATH"
        const val KEY_ALLOW_HTTP = "TVUE_XTREAM_ALLOW_HTTP"
        const val KEY_PREFER_HTTPS = "TVUE_XTREAM_PREFER_HTTPS_WHEN_AVAILABLE"
        const val KEY_MAX_LIVE = "TVUE_XTREAM_MAX_LIVE_STREAMS"
        const val KEY_MAX_VOD = "TVUE_XTREAM_MAX_VOD_ITEMS"
        const val KEY_MAX_SERIES = "TVUE_XTREAM_MAX_SERIES_ITEMS"
        const val KEY_PROFILE_NAME = "TVUE_XTREAM_PROFILE_NAME"
        const val KEY_CONNECT_TIMEOUT = "TVUE_XTREAM_CONNECT_TIMEOUT_SECONDS"
        const val KEY_READ_TIMEOUT = "TVUE_XTREAM_READ_TIMEOUT_SECONDS"
        /**
         * Only these keys are checked for presence before parsing; the rest fall back to defaults.
         */
        val REQUIRED_KEYS = setOf(KEY_BASE_URL, KEY_USERNAME, KEY_PASSCODE)
    }
}
